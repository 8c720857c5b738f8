/*
 * Immutable precipitation figures for one forecast, read from JSON through the Builder and copied
 * back with newBuilder(): rain and snow amounts, the snow line and a probability.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Precipitation.Builder.class)
public class Precipitation {

    /**
     * Primitive fields: a key missing from the JSON leaves 0.0 or 0, the Java default of the
     * Builder field, so absence reads the same as an explicit zero. Temperature uses boxed Doubles
     * instead and keeps null.
     */
    private final double mRain;
    private final double mSnow;
    private final double mSnowLine;
    private final int mProbability;

    public double getRain() { return mRain; }
    public double getSnow() { return mSnow; }
    public double getSnowLine() { return mSnowLine; }
    public int getProbability() { return mProbability; }

    private Precipitation(Builder builder) {
        mRain = builder.mRain;
        mSnow = builder.mSnow;
        mSnowLine = builder.mSnowLine;
        mProbability = builder.mProbability;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mRain;
        private double mSnow;
        private double mSnowLine;
        private int mProbability;

        public Builder() {}

        /**
         * Primitives are copied by value, so the new Builder is independent of the original.
         */
        public Builder(Precipitation original) {
            mRain = original.mRain;
            mSnow = original.mSnow;
            mSnowLine = original.mSnowLine;
            mProbability = original.mProbability;
        }

        @JsonProperty("rain") public Builder rain(double rain) { mRain = rain; return this; }
        @JsonProperty("snow") public Builder snow(double snow) { mSnow = snow; return this; }
        @JsonProperty("snowLine") public Builder snowLine(double snowLine) { mSnowLine = snowLine; return this; }
        @JsonProperty("probability") public Builder probability(int probability) { mProbability = probability; return this; }

        public Precipitation build() { return new Precipitation(this); }
    }
}
