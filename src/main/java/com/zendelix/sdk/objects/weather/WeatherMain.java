/*
 * Immutable headline figures for a forecast, read from JSON through the Builder: hours of sunshine
 * as a double and thunderstorm probability as an Importance level.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WeatherMain.Builder.class)
public class WeatherMain {

    /**
     * Primitive, so an absent "hoursOfSun" key becomes 0.0, the same value as a forecast with no
     * sun.
     */
    private final double mHoursOfSun;
    /**
     * Rated on the four Importance levels rather than a percentage; the JSON value has to be one
     * of that enum's lowercase names for Jackson to map it.
     */
    private final Importance mProbabilityOfThunderstorm;

    public double getHoursOfSun() { return mHoursOfSun; }
    public Importance getProbabilityOfThunderstorm() { return mProbabilityOfThunderstorm; }

    private WeatherMain(Builder builder) {
        mHoursOfSun = builder.mHoursOfSun;
        mProbabilityOfThunderstorm = builder.mProbabilityOfThunderstorm;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mHoursOfSun;
        private Importance mProbabilityOfThunderstorm;

        public Builder() {}

        public Builder(WeatherMain original) {
            mHoursOfSun = original.mHoursOfSun;
            mProbabilityOfThunderstorm = original.mProbabilityOfThunderstorm;
        }

        @JsonProperty("hoursOfSun") public Builder hoursOfSun(double hoursOfSun) { mHoursOfSun = hoursOfSun; return this; }
        @JsonProperty("probabilityOfThunderstorm") public Builder probabilityOfThunderstorm(Importance probabilityOfThunderstorm) { mProbabilityOfThunderstorm = probabilityOfThunderstorm; return this; }

        public WeatherMain build() { return new WeatherMain(this); }
    }
}
