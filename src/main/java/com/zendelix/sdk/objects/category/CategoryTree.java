/*
 * Category node that adds routing settings, child categories and map overlay types. It forms a
 * tree because each child is itself a CategoryTree deserialized through the same builder. When
 * building, a missing list becomes an empty ArrayList; otherwise the builder's list goes through
 * CollectionUtils.safeCopy.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.MapOverlayType;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree extends Category {

    /**
     * Null when the JSON has no routing; nothing here falls back to RoutingSpeed.DEFAULT.
     */
    private final Routing mRouting;
    private final List<CategoryTree> mCategories;
    private final List<MapOverlayType> mMapOverlays;

    public Routing getRouting() { return mRouting; }
    public List<CategoryTree> getCategories() { return mCategories; }
    public List<MapOverlayType> getMapOverlays() { return mMapOverlays; }

    private CategoryTree(Builder builder) {
        super(builder);
        mRouting = builder.mRouting;
        // A leaf read from JSON without "categories" gets an empty list here rather than null.
        mCategories = builder.mCategories != null ? CollectionUtils.safeCopy(builder.mCategories) : new ArrayList<>();
        mMapOverlays = builder.mMapOverlays != null ? CollectionUtils.safeCopy(builder.mMapOverlays) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Narrows the return type to CategoryTree.Builder so the routing and list setters are
     * reachable without a cast.
     */
    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends CategoryBaseBuilder<Builder, CategoryTree> {

        private Routing mRouting;
        private List<CategoryTree> mCategories;
        private List<MapOverlayType> mMapOverlays;

        public Builder() {}

        public Builder(CategoryTree original) {
            super(original);
            mRouting = original.mRouting;
            mCategories = CollectionUtils.safeCopy(original.mCategories);
            mMapOverlays = CollectionUtils.safeCopy(original.mMapOverlays);
        }

        @JsonProperty("routing") public Builder routing(Routing routing) { mRouting = routing; return this; }
        /**
         * The list is taken by reference here; the copy step happens only in the constructor.
         */
        @JsonProperty("categories") public Builder categories(List<CategoryTree> categories) { mCategories = categories; return this; }
        @JsonProperty("mapOverlays") public Builder mapOverlays(List<MapOverlayType> mapOverlays) { mMapOverlays = mapOverlays; return this; }

        @Override
        public CategoryTree build() { return new CategoryTree(this); }

        @Override
        protected Builder self() { return this; }
    }
}
