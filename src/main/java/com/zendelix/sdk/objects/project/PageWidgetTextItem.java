/*
 * Page widget item whose state is entirely inherited from PageWidgetItem and set through the
 * inherited builder setters. Its separate type lets apply send it to the text-specific handle
 * overload of a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PageWidgetTextItem.Builder.class)
public class PageWidgetTextItem extends PageWidgetItem {


    @Override
    public void apply(PageWidgetItemAction action) { action.handle(this); }

    private PageWidgetTextItem(Builder builder) {
        super(builder);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTextItem> {


        public Builder() {}

        public Builder(PageWidgetTextItem original) {
            // Copying an item only copies the inherited state, since this builder has no fields.
            super(original);
        }


        @Override
        public PageWidgetTextItem build() { return new PageWidgetTextItem(this); }

        @Override
        protected Builder self() { return this; }
    }
}
