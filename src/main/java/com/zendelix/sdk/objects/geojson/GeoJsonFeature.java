/*
 * GeoJSON Feature: one nested GeoJson geometry, chosen by its own "type" member, plus a free-form
 * properties object. Its positions are those of the geometry, and the properties node is
 * deep-copied when built so a built feature does not share it with its builder.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Collections;
import java.util.List;

/**
 * {"type": "Feature", "geometry": {...}, "properties": {...}}
 */
@JsonDeserialize(builder = GeoJsonFeature.Builder.class)
public class GeoJsonFeature extends GeoJson {

    /**
     * May be any GeoJson subclass, including another feature, since Jackson resolves it through
     * the base class's "type" member.
     */
    private final GeoJson mGeometry;
    private final ObjectNode mProperties;

    @Override
    public Type getType() { return Type.FEATURE; }

    public GeoJson getGeometry() { return mGeometry; }

    /**
     * A feature built without properties writes no "properties" member at all rather than null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ObjectNode getProperties() { return mProperties; }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // Without geometry there are no positions, so getPoint() and getBbox() return null and
        // isValid() is false.
        return mGeometry != null ? mGeometry.joinedCoordinates() : Collections.<ApiLocation>emptyList();
    }

    private GeoJsonFeature(Builder builder) {
        super(builder);
        mGeometry = builder.mGeometry;
        // Deep-copied, so later edits to the node handed to the builder do not change the built
        // feature.
        mProperties = builder.mProperties != null ? builder.mProperties.deepCopy() : null;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, GeoJsonFeature> {

        private GeoJson mGeometry;
        private ObjectNode mProperties;

        public Builder() {}

        public Builder(GeoJsonFeature original) {
            super(original);
            mGeometry = original.mGeometry;
            // The node is shared with the original here, but build() deep-copies it again, so the
            // original's properties stay unchanged.
            mProperties = original.mProperties;
        }

        @JsonProperty("geometry")
        public Builder geometry(GeoJson geometry) { mGeometry = geometry; return this; }

        @JsonProperty("properties")
        public Builder properties(ObjectNode properties) { mProperties = properties; return this; }

        @Override
        public GeoJsonFeature build() { return new GeoJsonFeature(this); }

        @Override
        protected Builder self() { return this; }
    }
}
