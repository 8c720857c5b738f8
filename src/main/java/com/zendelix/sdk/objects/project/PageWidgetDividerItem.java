/*
 * Page widget item that separates content and may show an IconFontIcon. Jackson reads the "icon"
 * field into the nested Builder, and the private constructor stores it, while super(builder) takes
 * care of the inherited fields. apply hands the item to a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PageWidgetDividerItem.Builder.class)
public class PageWidgetDividerItem extends PageWidgetItem {

    private final IconFontIcon mIcon;

    public IconFontIcon getIcon() { return mIcon; }

    @Override
    public void apply(PageWidgetItemAction action) { action.handle(this); }

    private PageWidgetDividerItem(Builder builder) {
        super(builder);
        mIcon = builder.mIcon;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetDividerItem> {

        private IconFontIcon mIcon;

        public Builder() {}

        public Builder(PageWidgetDividerItem original) {
            super(original);
            // The icon object is shared with the original rather than rebuilt. IconFontIcon has
            // only a final field and no setters, so sharing it cannot carry changes between the
            // two items.
            mIcon = original.mIcon;
        }

        @JsonProperty("icon") public Builder icon(IconFontIcon icon) { mIcon = icon; return this; }

        @Override
        public PageWidgetDividerItem build() { return new PageWidgetDividerItem(this); }

        @Override
        protected Builder self() { return this; }
    }
}
