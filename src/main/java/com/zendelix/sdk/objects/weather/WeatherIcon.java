package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WeatherIcon.Builder.class)
public class WeatherIcon {

    private final int mCode;

    public int getCode() { return mCode; }

    private WeatherIcon(Builder builder) {
        mCode = builder.mCode;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mCode;

        public Builder() {}

        public Builder(WeatherIcon original) {
            mCode = original.mCode;
        }


        @JsonProperty("code")
        public Builder code(int code) { mCode = code; return this; }

        public WeatherIcon build() { return new WeatherIcon(this); }
    }
}
