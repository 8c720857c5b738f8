/*
 * Immutable slice of a day with a title, begin and end strings and its own Forecast; ForecastDay
 * holds a list of these. Jackson builds the nested Forecast through that type's Builder, passes it
 * to forecast(), and calls build() once the remaining keys are read.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Period.Builder.class)
public class Period {

    private final String mTitle;
    /**
     * Begin and end are stored as sent, without parsing; an absent key leaves null.
     */
    private final String mBegin;
    private final String mEnd;
    private final Forecast mForecast;

    public String getTitle() { return mTitle; }
    public String getBegin() { return mBegin; }
    public String getEnd() { return mEnd; }
    public Forecast getForecast() { return mForecast; }

    private Period(Builder builder) {
        mTitle = builder.mTitle;
        mBegin = builder.mBegin;
        mEnd = builder.mEnd;
        mForecast = builder.mForecast;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        private String mBegin;
        private String mEnd;
        private Forecast mForecast;

        public Builder() {}

        /**
         * Shares the original's Forecast reference instead of rebuilding it.
         */
        public Builder(Period original) {
            mTitle = original.mTitle;
            mBegin = original.mBegin;
            mEnd = original.mEnd;
            mForecast = original.mForecast;
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("begin") public Builder begin(String begin) { mBegin = begin; return this; }
        @JsonProperty("end") public Builder end(String end) { mEnd = end; return this; }
        @JsonProperty("forecast") public Builder forecast(Forecast forecast) { mForecast = forecast; return this; }

        public Period build() { return new Period(this); }
    }
}
