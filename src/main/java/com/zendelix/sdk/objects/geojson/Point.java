/*
 * GeoJSON Point: a single position read and written through GeoJsonPosition. joinedCoordinates()
 * gives a one-element list, or an empty one when no position was set, and asFeature() wraps the
 * point as the geometry of a new feature with optional properties.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Collections;
import java.util.List;

/**
 * {"type": "Point", "coordinates": [11.2, 47.1, 1800.0]}
 */
@JsonDeserialize(builder = Point.Builder.class)
public class Point extends GeoJson {

    private final ApiLocation mCoordinates;

    @Override
    public Type getType() { return Type.POINT; }

    /**
     * using, not contentUsing, since the value is one position rather than a list: it is written
     * as [longitude, latitude(, altitude)].
     */
    @JsonSerialize(using = GeoJsonPosition.Serializer.class)
    public ApiLocation getCoordinates() { return mCoordinates; }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // A point without coordinates has no positions, so it is not valid and getPoint() returns
        // null.
        return mCoordinates != null ? Collections.singletonList(mCoordinates) : Collections.<ApiLocation>emptyList();
    }

    /**
     * No properties, so the feature writes no "properties" member.
     */
    public GeoJsonFeature asFeature() { return asFeature(null); }

    public GeoJsonFeature asFeature(ObjectNode properties) {
        return GeoJsonFeature.builder().geometry(this).properties(properties).build();
    }

    private Point(Builder builder) {
        super(builder);
        // The builder's reference is kept; no copy is made.
        mCoordinates = builder.mCoordinates;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, Point> {

        private ApiLocation mCoordinates;

        public Builder() {}

        public Builder(Point original) {
            super(original);
            mCoordinates = original.mCoordinates;
        }

        /**
         * The position reader turns the "coordinates" array into one ApiLocation, and an array
         * shorter than two fails.
         */
        @JsonProperty("coordinates")
        @JsonDeserialize(using = GeoJsonPosition.Deserializer.class)
        public Builder coordinates(ApiLocation coordinates) { mCoordinates = coordinates; return this; }

        @Override
        public Point build() { return new Point(this); }

        @Override
        protected Builder self() { return this; }
    }
}
