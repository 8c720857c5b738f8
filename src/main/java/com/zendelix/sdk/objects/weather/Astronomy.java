/*
 * Immutable sunrise and sunset values, kept as the strings they arrive as and read from JSON
 * through the Builder. Jackson calls the annotated setters for the keys present and then build(),
 * and newBuilder() copies both values into a new Builder.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Astronomy.Builder.class)
public class Astronomy {

    /**
     * No parsing happens here, so the format is whatever the JSON carries; an absent key leaves
     * null.
     */
    private final String mSunrise;
    private final String mSunset;

    public String getSunrise() { return mSunrise; }
    public String getSunset() { return mSunset; }

    private Astronomy(Builder builder) {
        mSunrise = builder.mSunrise;
        mSunset = builder.mSunset;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mSunrise;
        private String mSunset;

        public Builder() {}

        public Builder(Astronomy original) {
            mSunrise = original.mSunrise;
            mSunset = original.mSunset;
        }

        @JsonProperty("sunrise") public Builder sunrise(String sunrise) { mSunrise = sunrise; return this; }
        @JsonProperty("sunset") public Builder sunset(String sunset) { mSunset = sunset; return this; }

        public Astronomy build() { return new Astronomy(this); }
    }
}
