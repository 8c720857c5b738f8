/*
 * Page widget item that shows a list of data entries, identified by IdObject references, in one of
 * several appearances. Jackson reads "appearance" and "dataIds" into the nested Builder, and the
 * private constructor fixes them, putting in an empty list when no ids were given. apply
 * dispatches to the matching handle method of a PageWidgetItemAction. newBuilder copies the item,
 * with its inherited state, into a builder for editing.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = PageWidgetDatalistItem.Builder.class)
public class PageWidgetDatalistItem extends PageWidgetItem {

    private final PageWidgetDatalistItem.Appearance mAppearance;
    private final List<IdObject> mDataIds;

    public PageWidgetDatalistItem.Appearance getAppearance() { return mAppearance; }
    public List<IdObject> getDataIds() { return mDataIds; }

    @Override
    public void apply(PageWidgetItemAction action) { action.handle(this); }

    /**
     * Layout choices for the list. Each constant maps to its camel-case JSON string, so
     * "tileSlider" maps to TILE_SLIDER.
     */
    public enum Appearance {
        @JsonProperty("tileSlider") TILE_SLIDER,
        @JsonProperty("tileSnippet") TILE_SNIPPET,
        @JsonProperty("snippetSliderLarge") SNIPPET_SLIDER_LARGE,
        @JsonProperty("listSnippet") LIST_SNIPPET,
        @JsonProperty("singleSlider") SINGLE_SLIDER,
        @JsonProperty("imageSnippet") IMAGE_SNIPPET,
        @JsonProperty("flatSnippet") FLAT_SNIPPET
    }

    private PageWidgetDatalistItem(Builder builder) {
        super(builder);
        mAppearance = builder.mAppearance;
        // A null builder list becomes an empty ArrayList, so getDataIds never returns null. A
        // supplied list goes through CollectionUtils.safeCopy.
        mDataIds = builder.mDataIds != null ? CollectionUtils.safeCopy(builder.mDataIds) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetDatalistItem> {

        private PageWidgetDatalistItem.Appearance mAppearance;
        private List<IdObject> mDataIds;

        public Builder() {}

        public Builder(PageWidgetDatalistItem original) {
            super(original);
            mAppearance = original.mAppearance;
            // The original's list is non-null here, because the constructor never stores null.
            mDataIds = CollectionUtils.safeCopy(original.mDataIds);
        }

        /**
         * appearance stays null if the JSON omits it; nothing here supplies a default.
         */
        @JsonProperty("appearance") public Builder appearance(PageWidgetDatalistItem.Appearance appearance) { mAppearance = appearance; return this; }
        @JsonProperty("dataIds") public Builder dataIds(List<IdObject> dataIds) { mDataIds = dataIds; return this; }

        @Override
        public PageWidgetDatalistItem build() { return new PageWidgetDatalistItem(this); }

        @Override
        protected Builder self() { return this; }
    }
}
