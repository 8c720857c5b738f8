/*
 * Top-level weather result for one point: the location, an icon base URL, the current Forecast and
 * a list of ForecastDay entries. Jackson deserializes the tree bottom-up, passing each day, period
 * and forecast through its own Builder, and this Builder receives the finished pieces before
 * build(). newBuilder() starts a new Builder from an existing result.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = WeatherForecast.Builder.class)
public class WeatherForecast {

    private final ApiLocation mPoint;
    private final String mIconBaseUrl;
    private final Forecast mCurrent;
    private final List<ForecastDay> mDays;

    public ApiLocation getPoint() { return mPoint; }
    public String getIconBaseUrl() { return mIconBaseUrl; }
    public Forecast getCurrent() { return mCurrent; }
    public List<ForecastDay> getDays() { return mDays; }

    private WeatherForecast(Builder builder) {
        mPoint = builder.mPoint;
        mIconBaseUrl = builder.mIconBaseUrl;
        mCurrent = builder.mCurrent;
        // An absent "days" key gives an empty ArrayList instead of null; a present list goes
        // through CollectionUtils.safeCopy.
        mDays = builder.mDays != null ? CollectionUtils.safeCopy(builder.mDays) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private ApiLocation mPoint;
        private String mIconBaseUrl;
        private Forecast mCurrent;
        private List<ForecastDay> mDays;

        public Builder() {}

        public Builder(WeatherForecast original) {
            mPoint = original.mPoint;
            mIconBaseUrl = original.mIconBaseUrl;
            mCurrent = original.mCurrent;
            // Routes the days list through CollectionUtils.safeCopy, like the constructor, while
            // the point and the current forecast are shared by reference.
            mDays = CollectionUtils.safeCopy(original.mDays);
        }

        @JsonProperty("point") public Builder point(ApiLocation point) { mPoint = point; return this; }
        @JsonProperty("iconBaseUrl") public Builder iconBaseUrl(String iconBaseUrl) { mIconBaseUrl = iconBaseUrl; return this; }
        @JsonProperty("current") public Builder current(Forecast current) { mCurrent = current; return this; }
        @JsonProperty("days") public Builder days(List<ForecastDay> days) { mDays = days; return this; }

        public WeatherForecast build() { return new WeatherForecast(this); }
    }
}
