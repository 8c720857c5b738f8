/*
 * Page widget item that carries a button label and a target URL on top of the state held by
 * PageWidgetItem. Jackson builds it through the nested Builder, whose copy constructor passes the
 * inherited fields to the base builder and copies the two button fields itself. apply hands the
 * item to a PageWidgetItemAction, so callers can handle each item kind separately.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PageWidgetButtonItem.Builder.class)
public class PageWidgetButtonItem extends PageWidgetItem {

    private final String mButtonText;
    private final String mButtonUrl;

    public String getButtonText() { return mButtonText; }
    public String getButtonUrl() { return mButtonUrl; }

    /**
     * Passing this, with static type PageWidgetButtonItem, makes Java pick the handle overload for
     * this class at compile time. The action therefore receives the concrete type without
     * instanceof checks.
     */
    @Override
    public void apply(PageWidgetItemAction action) { action.handle(this); }

    private PageWidgetButtonItem(Builder builder) {
        super(builder);
        mButtonText = builder.mButtonText;
        mButtonUrl = builder.mButtonUrl;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetButtonItem> {

        private String mButtonText;
        private String mButtonUrl;

        public Builder() {}

        public Builder(PageWidgetButtonItem original) {
            // super(original) copies the inherited fields before the two button fields are copied
            // here.
            super(original);
            mButtonText = original.mButtonText;
            mButtonUrl = original.mButtonUrl;
        }

        @JsonProperty("buttonText") public Builder buttonText(String buttonText) { mButtonText = buttonText; return this; }
        @JsonProperty("buttonUrl") public Builder buttonUrl(String buttonUrl) { mButtonUrl = buttonUrl; return this; }

        @Override
        public PageWidgetButtonItem build() { return new PageWidgetButtonItem(this); }

        @Override
        protected Builder self() { return this; }
    }
}
