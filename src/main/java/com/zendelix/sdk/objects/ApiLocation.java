/*
 * Holds an immutable position with latitude, longitude and an altitude that is NaN when unknown,
 * and works out great-circle distances. Jackson reads it through Builder, whose altitude setter
 * turns a null or missing altitude into NaN. It writes it through the getters, and altitude is
 * left out unless it is a finite number. Nothing is checked on construction, so isValid() is where
 * ranges are tested.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A WGS84 position in degrees with an optional altitude in metres (NaN when unknown). JSON:
 * {"latitude": 47.1, "longitude": 11.2, "altitude": 1800.0}.
 */
@JsonDeserialize(builder = ApiLocation.Builder.class)
public class ApiLocation implements Validatable {

    /**
     * Mean Earth radius in metres. Every distance scales directly with it.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;

    public ApiLocation(double latitude, double longitude) {
        this(latitude, longitude, Double.NaN);
    }

    public ApiLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
    }

    public double getLatitude() { return mLatitude; }

    public double getLongitude() { return mLongitude; }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("altitude")
    public Double getAltitudeOrNull() { return hasAltitude() ? mAltitude : null; }

    @JsonIgnore
    public double getAltitude() { return mAltitude; }

    public boolean hasAltitude() { return !Double.isNaN(mAltitude) && !Double.isInfinite(mAltitude); }

    @Override
    public boolean isValid() {
        // Bounds are inclusive, so 90 and -180 are valid. Altitude plays no part in validity.
        return mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180
            && !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude);
    }

    /**
     * Great-circle distance in metres (haversine); altitude is not taken into account.
     */
    public double distanceTo(ApiLocation other) {
        double lat1 = Math.toRadians(mLatitude);
        double lat2 = Math.toRadians(other.mLatitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.mLongitude - mLongitude);
        // a is the haversine of the central angle. For example, two points one degree of latitude
        // apart on the same meridian give an angle of about 0.01745 rad, which times the radius is
        // about 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives the angle without the rounding trouble of asin
        // near 1.
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() { return mLatitude + "," + mLongitude + (hasAltitude() ? "," + mAltitude : ""); }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mLatitude;
        private double mLongitude;
        private double mAltitude = Double.NaN;

        public Builder() {}

        public Builder(ApiLocation original) {
            mLatitude = original.mLatitude;
            mLongitude = original.mLongitude;
            mAltitude = original.mAltitude;
        }

        @JsonProperty("latitude")
        public Builder latitude(double latitude) { mLatitude = latitude; return this; }

        @JsonProperty("longitude")
        public Builder longitude(double longitude) { mLongitude = longitude; return this; }

        @JsonProperty("altitude")
        public Builder altitude(Double altitude) { mAltitude = altitude != null ? altitude : Double.NaN; return this; }

        /**
         * No range check happens here, so any numbers build a location.
         */
        public ApiLocation build() { return new ApiLocation(mLatitude, mLongitude, mAltitude); }
    }
}
