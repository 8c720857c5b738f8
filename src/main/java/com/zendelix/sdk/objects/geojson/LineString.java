/*
 * GeoJSON LineString: an ordered list of positions, each read and written through GeoJsonPosition,
 * whose list order is the order used by joinedCoordinates() and by every figure derived from it.
 * The list is never null after building, and asFeature() wraps this line as the geometry of a new
 * feature with optional properties.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {"type": "LineString", "coordinates": [[11.2, 47.1, 1800.0], [11.21, 47.11, 1850.0]]}
 */
@JsonDeserialize(builder = LineString.Builder.class)
public class LineString extends GeoJson {

    private final List<ApiLocation> mCoordinates;

    @Override
    public Type getType() { return Type.LINE_STRING; }

    /**
     * contentUsing applies the position writer to each element, so the list becomes an array of
     * [longitude, latitude(, altitude)] arrays.
     */
    @JsonSerialize(contentUsing = GeoJsonPosition.Serializer.class)
    public List<ApiLocation> getCoordinates() { return mCoordinates; }

    /**
     * Returns the stored list itself, the same one getCoordinates() returns.
     */
    @Override
    public List<ApiLocation> joinedCoordinates() { return mCoordinates; }

    /**
     * No properties, so the feature writes no "properties" member.
     */
    public GeoJsonFeature asFeature() { return asFeature(null); }

    public GeoJsonFeature asFeature(ObjectNode properties) {
        return GeoJsonFeature.builder().geometry(this).properties(properties).build();
    }

    private LineString(Builder builder) {
        super(builder);
        // A missing "coordinates" member gives an empty list, and such a line is not valid because
        // it has no positions.
        mCoordinates = builder.mCoordinates != null ? CollectionUtils.safeCopy(builder.mCoordinates) : new ArrayList<ApiLocation>();
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, LineString> {

        private List<ApiLocation> mCoordinates;

        public Builder() {}

        public Builder(LineString original) {
            super(original);
            // The list goes through CollectionUtils.safeCopy so positions changed on the new
            // builder do not alter this line's field.
            mCoordinates = CollectionUtils.safeCopy(original.mCoordinates);
        }

        /**
         * contentUsing applies the position reader to each element, so each inner array becomes
         * one ApiLocation.
         */
        @JsonProperty("coordinates")
        @JsonDeserialize(contentUsing = GeoJsonPosition.Deserializer.class)
        public Builder coordinates(List<ApiLocation> coordinates) { mCoordinates = coordinates; return this; }

        @Override
        public LineString build() { return new LineString(this); }

        @Override
        protected Builder self() { return this; }
    }
}
