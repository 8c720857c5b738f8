/*
 * Immutable bundle of six weather sections, each a Builder-based type of its own. Jackson
 * deserializes each nested object first through that type's Builder, passes the result to the
 * matching setter here, and then build() assembles the Forecast. The same type serves as the
 * current conditions of a WeatherForecast and as the summaries inside ForecastDay and Period.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Forecast.Builder.class)
public class Forecast {

    private final WeatherMain mMain;
    private final WeatherIcon mIcon;
    private final Temperature mTemperature;
    private final Precipitation mPrecipitation;
    private final Wind mWind;
    private final Astronomy mAstronomy;

    public WeatherMain getMain() { return mMain; }
    public WeatherIcon getIcon() { return mIcon; }
    public Temperature getTemperature() { return mTemperature; }
    public Precipitation getPrecipitation() { return mPrecipitation; }
    public Wind getWind() { return mWind; }
    public Astronomy getAstronomy() { return mAstronomy; }

    /**
     * Any section missing from the JSON stays null, so check each getter's result before use.
     */
    private Forecast(Builder builder) {
        mMain = builder.mMain;
        mIcon = builder.mIcon;
        mTemperature = builder.mTemperature;
        mPrecipitation = builder.mPrecipitation;
        mWind = builder.mWind;
        mAstronomy = builder.mAstronomy;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private WeatherMain mMain;
        private WeatherIcon mIcon;
        private Temperature mTemperature;
        private Precipitation mPrecipitation;
        private Wind mWind;
        private Astronomy mAstronomy;

        public Builder() {}

        /**
         * Copies references, so a copy built from this Builder shares the nested section objects
         * with the original; those types expose getters only.
         */
        public Builder(Forecast original) {
            mMain = original.mMain;
            mIcon = original.mIcon;
            mTemperature = original.mTemperature;
            mPrecipitation = original.mPrecipitation;
            mWind = original.mWind;
            mAstronomy = original.mAstronomy;
        }

        /**
         * Each setter takes an already built section; starting from newBuilder(), set only the
         * sections to replace.
         */
        @JsonProperty("main") public Builder main(WeatherMain main) { mMain = main; return this; }
        @JsonProperty("icon") public Builder icon(WeatherIcon icon) { mIcon = icon; return this; }
        @JsonProperty("temperature") public Builder temperature(Temperature temperature) { mTemperature = temperature; return this; }
        @JsonProperty("precipitation") public Builder precipitation(Precipitation precipitation) { mPrecipitation = precipitation; return this; }
        @JsonProperty("wind") public Builder wind(Wind wind) { mWind = wind; return this; }
        @JsonProperty("astronomy") public Builder astronomy(Astronomy astronomy) { mAstronomy = astronomy; return this; }

        public Forecast build() { return new Forecast(this); }
    }
}
