/*
 * Page widget item with no fields of its own: all its state lives in PageWidgetItem and is set
 * through the inherited builder methods. Because it is a distinct type, apply can route it to its
 * own handle method on a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PageWidgetTeaserItem.Builder.class)
public class PageWidgetTeaserItem extends PageWidgetItem {


    @Override
    public void apply(PageWidgetItemAction action) { action.handle(this); }

    private PageWidgetTeaserItem(Builder builder) {
        // Only the inherited state is taken from the builder, because this class adds nothing.
        super(builder);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTeaserItem> {


        public Builder() {}

        public Builder(PageWidgetTeaserItem original) {
            super(original);
        }


        @Override
        public PageWidgetTeaserItem build() { return new PageWidgetTeaserItem(this); }

        @Override
        protected Builder self() { return this; }
    }
}
