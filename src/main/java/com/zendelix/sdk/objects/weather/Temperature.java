/*
 * Immutable high, low and chill readings kept as boxed Doubles, read from JSON through the Builder
 * and copied back with newBuilder().
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Temperature.Builder.class)
public class Temperature {

    /**
     * Boxed rather than primitive, so a missing or null key stays null instead of becoming 0.0,
     * which would look like a real reading. Unbox only after a null check, or auto-unboxing a null
     * getter result throws NullPointerException.
     */
    private final Double mHigh;
    private final Double mLow;
    private final Double mChill;

    public Double getHigh() { return mHigh; }
    public Double getLow() { return mLow; }
    public Double getChill() { return mChill; }

    private Temperature(Builder builder) {
        mHigh = builder.mHigh;
        mLow = builder.mLow;
        mChill = builder.mChill;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Double mHigh;
        private Double mLow;
        private Double mChill;

        public Builder() {}

        public Builder(Temperature original) {
            mHigh = original.mHigh;
            mLow = original.mLow;
            mChill = original.mChill;
        }

        @JsonProperty("high") public Builder high(Double high) { mHigh = high; return this; }
        @JsonProperty("low") public Builder low(Double low) { mLow = low; return this; }
        @JsonProperty("chill") public Builder chill(Double chill) { mChill = chill; return this; }

        public Temperature build() { return new Temperature(this); }
    }
}
