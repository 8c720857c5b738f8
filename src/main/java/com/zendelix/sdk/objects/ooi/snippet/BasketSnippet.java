/*
 * Represents a basket OOI snippet that adds a background color string and a list of IdObject items
 * to the shared snippet fields. Values pass from the BasketBaseBuilder setters, or from Jackson's
 * "backgroundColor" and "items" keys, into the protected constructor through build(). The item
 * list goes through CollectionUtils.safeCopy both when a snippet is built and when newBuilder
 * seeds a builder from an existing snippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = BasketSnippet.Builder.class)
public class BasketSnippet extends OoiSnippetBase {

    /**
     * Kept as the raw string from JSON or the caller; no color parsing happens here.
     */
    private final String mBackgroundColor;
    private final List<IdObject> mItems;

    public String getBackgroundColor() { return mBackgroundColor; }
    /** Never null: a list made on this device may have no items yet. */
    public List<IdObject> getItems() { return mItems != null ? mItems : Collections.emptyList(); }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected BasketSnippet(BasketBaseBuilder<?, ? extends BasketSnippet> builder) {
        super(builder);
        mBackgroundColor = builder.mBackgroundColor;
        mItems = CollectionUtils.safeCopy(builder.mItems);
    }

    public static BasketBaseBuilder<?, ? extends BasketSnippet> builder() { return new Builder(); }

    @Override
    public BasketBaseBuilder<?, ? extends BasketSnippet> newBuilder() { return new Builder(this); }

    public abstract static class BasketBaseBuilder<T extends BasketBaseBuilder<T, V>, V extends BasketSnippet> extends OoiSnippetBuilder<T, V> {

        private String mBackgroundColor;
        private List<IdObject> mItems;

        protected BasketBaseBuilder() {}

        protected BasketBaseBuilder(BasketSnippet original) {
            super(original);
            mBackgroundColor = original.mBackgroundColor;
            mItems = CollectionUtils.safeCopy(original.mItems);
        }

        @JsonProperty("backgroundColor") public T backgroundColor(String backgroundColor) { mBackgroundColor = backgroundColor; return self(); }
        /**
         * Stores the caller's list as given. It reaches safeCopy only when build() runs, so
         * changes made to the list before then are included.
         */
        @JsonProperty("items") public T items(List<IdObject> items) { mItems = items; return self(); }
    }

    public static final class Builder extends BasketBaseBuilder<Builder, BasketSnippet> {

        /**
         * Presets OoiType.BASKET, so every builder made by builder() or by Jackson starts with
         * that type.
         */
        public Builder() { type(OoiType.BASKET); }

        public Builder(BasketSnippet original) { super(original); }

        @Override
        public BasketSnippet build() { return new BasketSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
