/*
 * Top-level map configuration holding each available base map and the list of pay features.
 * Jackson fills the nested Builder from "baseMaps" and "payFeatures". The private constructor
 * fixes both lists and uses empty lists when a field is absent, so callers can loop without null
 * checks. newBuilder copies the lists back into a builder for building an altered configuration.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = MapConfiguration.Builder.class)
public class MapConfiguration {

    private final List<BaseMap> mBaseMaps;
    private final List<PayFeature> mPayFeatures;

    public List<BaseMap> getBaseMaps() { return mBaseMaps; }
    public List<PayFeature> getPayFeatures() { return mPayFeatures; }

    private MapConfiguration(Builder builder) {
        // Both lists are treated the same way: null from the builder becomes an empty ArrayList,
        // and anything else passes through CollectionUtils.safeCopy.
        mBaseMaps = builder.mBaseMaps != null ? CollectionUtils.safeCopy(builder.mBaseMaps) : new ArrayList<>();
        mPayFeatures = builder.mPayFeatures != null ? CollectionUtils.safeCopy(builder.mPayFeatures) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private List<BaseMap> mBaseMaps;
        private List<PayFeature> mPayFeatures;

        public Builder() {}

        /**
         * The original's lists are non-null, because the constructor replaced any null, so
         * safeCopy always receives a list here.
         */
        public Builder(MapConfiguration original) {
            mBaseMaps = CollectionUtils.safeCopy(original.mBaseMaps);
            mPayFeatures = CollectionUtils.safeCopy(original.mPayFeatures);
        }

        @JsonProperty("baseMaps") public Builder baseMaps(List<BaseMap> baseMaps) { mBaseMaps = baseMaps; return this; }
        @JsonProperty("payFeatures") public Builder payFeatures(List<PayFeature> payFeatures) { mPayFeatures = payFeatures; return this; }

        public MapConfiguration build() { return new MapConfiguration(this); }
    }
}
