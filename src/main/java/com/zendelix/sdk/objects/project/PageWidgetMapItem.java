/*
 * Page widget item that places a map on the page, with its own string id and a list of IdObject
 * references to the data shown on it. Jackson fills the nested Builder from "id" and "dataIds".
 * The private constructor fixes the values, using an empty list when no ids were given, and apply
 * hands the item to a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = PageWidgetMapItem.Builder.class)
public class PageWidgetMapItem extends PageWidgetItem {

    private final String mId;
    private final List<IdObject> mDataIds;

    public String getId() { return mId; }
    public List<IdObject> getDataIds() { return mDataIds; }

    @Override
    public void apply(PageWidgetItemAction action) { action.handle(this); }

    private PageWidgetMapItem(Builder builder) {
        super(builder);
        mId = builder.mId;
        // When "dataIds" is absent the builder list stays null and becomes an empty ArrayList, so
        // getDataIds never returns null. Otherwise the list goes through CollectionUtils.safeCopy.
        mDataIds = builder.mDataIds != null ? CollectionUtils.safeCopy(builder.mDataIds) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetMapItem> {

        private String mId;
        private List<IdObject> mDataIds;

        public Builder() {}

        public Builder(PageWidgetMapItem original) {
            super(original);
            mId = original.mId;
            // The original's list is never null here, since the constructor always stores a list.
            mDataIds = CollectionUtils.safeCopy(original.mDataIds);
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("dataIds") public Builder dataIds(List<IdObject> dataIds) { mDataIds = dataIds; return this; }

        @Override
        public PageWidgetMapItem build() { return new PageWidgetMapItem(this); }

        @Override
        protected Builder self() { return this; }
    }
}
