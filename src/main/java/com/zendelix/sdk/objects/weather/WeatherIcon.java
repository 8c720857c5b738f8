/*
 * Immutable icon description made of an integer code and a background color string, read from JSON
 * through the Builder and copied back with newBuilder().
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WeatherIcon.Builder.class)
public class WeatherIcon {

    /**
     * A missing "code" key leaves 0, the int default, because the Builder field is primitive; the
     * code is kept as given, with no range check here.
     */
    private final int mCode;
    /**
     * The color stays an unparsed string, and an absent key gives null.
     */
    private final String mBackgroundColor;

    public int getCode() { return mCode; }
    public String getBackgroundColor() { return mBackgroundColor; }

    private WeatherIcon(Builder builder) {
        mCode = builder.mCode;
        mBackgroundColor = builder.mBackgroundColor;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mCode;
        private String mBackgroundColor;

        public Builder() {}

        public Builder(WeatherIcon original) {
            mCode = original.mCode;
            mBackgroundColor = original.mBackgroundColor;
        }

        @JsonProperty("code") public Builder code(int code) { mCode = code; return this; }
        @JsonProperty("backgroundColor") public Builder backgroundColor(String backgroundColor) { mBackgroundColor = backgroundColor; return this; }

        public WeatherIcon build() { return new WeatherIcon(this); }
    }
}
