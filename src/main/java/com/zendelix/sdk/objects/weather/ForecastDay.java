/*
 * Immutable forecast for one day: date, title, weekday and weekend flag, a whole-day Forecast and
 * a list of Period entries that each carry their own Forecast. Jackson fills the Builder from
 * JSON, building each Period and the Forecast through their own Builders, and then build() fixes
 * the values. A missing periods list becomes an empty ArrayList rather than null.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ForecastDay.Builder.class)
public class ForecastDay {

    private final String mDate;
    private final String mTitle;
    private final String mWeekday;
    private final boolean mIsWeekend;
    private final Forecast mForecast;
    private final List<Period> mPeriods;

    public String getDate() { return mDate; }
    public String getTitle() { return mTitle; }
    public String getWeekday() { return mWeekday; }
    /**
     * Without this annotation, Jackson would name the property of an is-getter "weekend"; the
     * annotation keeps the serialized key "isWeekend", the same key the Builder reads.
     */
    @JsonProperty("isWeekend")
    public boolean isWeekend() { return mIsWeekend; }
    public Forecast getForecast() { return mForecast; }
    public List<Period> getPeriods() { return mPeriods; }

    private ForecastDay(Builder builder) {
        mDate = builder.mDate;
        mTitle = builder.mTitle;
        mWeekday = builder.mWeekday;
        mIsWeekend = builder.mIsWeekend;
        mForecast = builder.mForecast;
        // A null list, as when "periods" is absent, becomes an empty ArrayList; otherwise the list
        // goes through CollectionUtils.safeCopy rather than being stored as given.
        mPeriods = builder.mPeriods != null ? CollectionUtils.safeCopy(builder.mPeriods) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mDate;
        private String mTitle;
        private String mWeekday;
        /**
         * Primitive, so a missing "isWeekend" key yields false.
         */
        private boolean mIsWeekend;
        private Forecast mForecast;
        private List<Period> mPeriods;

        public Builder() {}

        public Builder(ForecastDay original) {
            mDate = original.mDate;
            mTitle = original.mTitle;
            mWeekday = original.mWeekday;
            mIsWeekend = original.mIsWeekend;
            mForecast = original.mForecast;
            mPeriods = CollectionUtils.safeCopy(original.mPeriods);
        }

        @JsonProperty("date") public Builder date(String date) { mDate = date; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("weekday") public Builder weekday(String weekday) { mWeekday = weekday; return this; }
        @JsonProperty("isWeekend") public Builder isWeekend(boolean isWeekend) { mIsWeekend = isWeekend; return this; }
        @JsonProperty("forecast") public Builder forecast(Forecast forecast) { mForecast = forecast; return this; }
        @JsonProperty("periods") public Builder periods(List<Period> periods) { mPeriods = periods; return this; }

        public ForecastDay build() { return new ForecastDay(this); }
    }
}
