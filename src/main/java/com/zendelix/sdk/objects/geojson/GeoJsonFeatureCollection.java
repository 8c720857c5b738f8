/*
 * GeoJSON FeatureCollection: an ordered list of features whose positions are joined in list order.
 * The feature list is never null after building, and builders made from an existing collection
 * copy the list, so adding features to them leaves the original collection unchanged.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {"type": "FeatureCollection", "features": [...]}; a "meta" member holds stored figures such as
 * "ascent" or "length" (see GeoJsonUtils.getMetaValueAsDouble).
 */
@JsonDeserialize(builder = GeoJsonFeatureCollection.Builder.class)
public class GeoJsonFeatureCollection extends GeoJson {

    /**
     * Set in the constructor and never null: a missing "features" member gives an empty list.
     */
    private final List<GeoJsonFeature> mFeatures;

    @Override
    public Type getType() { return Type.FEATURE_COLLECTION; }

    public List<GeoJsonFeature> getFeatures() { return mFeatures; }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // Order is kept: features with positions [A, B, C] and [D, E] give [A, B, C, D, E], and a
        // feature without geometry adds nothing.
        List<ApiLocation> joined = new ArrayList<>();
        for (GeoJsonFeature feature : mFeatures) {
            joined.addAll(feature.joinedCoordinates());
        }
        return joined;
    }

    private GeoJsonFeatureCollection(Builder builder) {
        super(builder);
        // A null list, for example when the JSON has no "features", becomes an empty list, so
        // joinedCoordinates() can loop without a null check.
        mFeatures = builder.mFeatures != null ? CollectionUtils.safeCopy(builder.mFeatures) : new ArrayList<GeoJsonFeature>();
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, GeoJsonFeatureCollection> {

        private List<GeoJsonFeature> mFeatures;

        public Builder() {}

        public Builder(GeoJsonFeatureCollection original) {
            super(original);
            // The list goes through CollectionUtils.safeCopy, so features added on the new builder
            // do not reach the original's field.
            mFeatures = CollectionUtils.safeCopy(original.mFeatures);
        }

        /**
         * The list is stored as given; the constructor is where it gets copied.
         */
        @JsonProperty("features")
        public Builder features(List<GeoJsonFeature> features) { mFeatures = features; return this; }

        @Override
        public GeoJsonFeatureCollection build() { return new GeoJsonFeatureCollection(this); }

        @Override
        protected Builder self() { return this; }
    }
}
