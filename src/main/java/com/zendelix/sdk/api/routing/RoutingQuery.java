/*
 * Builds the GET parameters for a route: start, end, optional via points, mode, profile, speed and
 * extra route properties. Each location is written as "latitude,longitude", and via points are
 * joined with "|". Each setter passes null for a missing value, so the GetQuery base decides what
 * a null parameter means. The query holds no fields of its own, and newBuilder starts a builder
 * from it for changes.
 */
package com.zendelix.sdk.api.routing;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.edit.RoutingMode;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A route between two points (and the points between), for a routing profile and speed (km/h).
 */
public class RoutingQuery extends GetQuery {

    public enum Property {
        WAYTYPE("waytype"),
        CROSSING("crossing"),
        CARRY("carry");

        public final String mRawValue;

        Property(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private RoutingQuery(Builder builder) {
        super(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    private static String asString(ApiLocation location) {
        // Uses Java's default double formatting, so 47.5 and 11.25 give "47.5,11.25".
        return location.getLatitude() + "," + location.getLongitude();
    }

    public static final class Builder extends GetQueryBuilder<Builder, RoutingQuery> {

        public Builder() {
        }

        public Builder(RoutingQuery query) {
            super(query);
        }

        public Builder from(ApiLocation from) {
            return set("from", from != null ? asString(from) : null);
        }

        public Builder to(ApiLocation to) {
            return set("to", to != null ? asString(to) : null);
        }

        public Builder via(List<ApiLocation> via) {
            // An empty list is treated like null. Two points give "lat1,lon1|lat2,lon2".
            return set("via", via != null && !via.isEmpty() ? UriBuilder.joinTokens("|", via, RoutingQuery::asString) : null);
        }

        public Builder mode(RoutingMode mode) {
            // The enum name is lower-cased with Locale.ROOT, so the result does not depend on the
            // device locale.
            return set("mode", mode != null ? mode.name().toLowerCase(Locale.ROOT) : null);
        }

        public Builder profile(String profile) {
            return set("profile", profile);
        }

        public Builder speed(Double speed) {
            // Double.toString is used, so 4 km/h is written as "4.0".
            return set("speed", speed != null ? speed.toString() : null);
        }

        public Builder properties(Set<Property> properties) {
            // Each property is written by its raw value, for example WAYTYPE as "waytype"; the
            // base set joins them.
            return set("properties", properties, value -> value.mRawValue);
        }

        @Override
        public RoutingQuery build() {
            return new RoutingQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
