/*
 * Page widget item that shows one Image. Jackson reads the "image" field into the nested Builder,
 * the private constructor stores it after super(builder) has set the inherited state, and apply
 * hands the item to the matching handle method of a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.verbose.Image;

@JsonDeserialize(builder = PageWidgetImageItem.Builder.class)
public class PageWidgetImageItem extends PageWidgetItem {

    private final Image mImage;

    public Image getImage() { return mImage; }

    @Override
    public void apply(PageWidgetItemAction action) { action.handle(this); }

    private PageWidgetImageItem(Builder builder) {
        super(builder);
        mImage = builder.mImage;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetImageItem> {

        private Image mImage;

        public Builder() {}

        public Builder(PageWidgetImageItem original) {
            super(original);
            // The original's Image reference is reused, not copied, so both items point to the
            // same Image object.
            mImage = original.mImage;
        }

        @JsonProperty("image") public Builder image(Image image) { mImage = image; return this; }

        @Override
        public PageWidgetImageItem build() { return new PageWidgetImageItem(this); }

        @Override
        protected Builder self() { return this; }
    }
}
