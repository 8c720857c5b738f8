/*
 * Models the short form of a literature entry: the shared snippet fields plus an ISBN and price
 * information. Jackson deserializes it by running the nested Builder's annotated setters and then
 * build(), which hands the builder to the protected constructor. newBuilder() seeds a fresh
 * Builder from this instance for modified copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.PriceInfo;

@JsonDeserialize(builder = LiteratureSnippet.Builder.class)
public class LiteratureSnippet extends OoiSnippetBase {

    private final String mIsbn;
    private final PriceInfo mPriceInfo;

    public String getIsbn() { return mIsbn; }
    public PriceInfo getPriceInfo() { return mPriceInfo; }

    /**
     * Overload resolution picks handle(LiteratureSnippet) at compile time, so visitors need no
     * instanceof checks.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected LiteratureSnippet(LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder) {
        super(builder);
        mIsbn = builder.mIsbn;
        mPriceInfo = builder.mPriceInfo;
    }

    public static LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder() { return new Builder(); }

    @Override
    public LiteratureBaseBuilder<?, ? extends LiteratureSnippet> newBuilder() { return new Builder(this); }

    public abstract static class LiteratureBaseBuilder<T extends LiteratureBaseBuilder<T, V>, V extends LiteratureSnippet> extends OoiSnippetBuilder<T, V> {

        private String mIsbn;
        private PriceInfo mPriceInfo;

        protected LiteratureBaseBuilder() {}

        protected LiteratureBaseBuilder(LiteratureSnippet original) {
            super(original);
            // The ISBN string and the PriceInfo reference are taken over as they are, so the copy
            // and the original share the same PriceInfo object.
            mIsbn = original.mIsbn;
            mPriceInfo = original.mPriceInfo;
        }

        @JsonProperty("isbn") public T isbn(String isbn) { mIsbn = isbn; return self(); }
        @JsonProperty("priceInfo") public T priceInfo(PriceInfo priceInfo) { mPriceInfo = priceInfo; return self(); }
    }

    public static final class Builder extends LiteratureBaseBuilder<Builder, LiteratureSnippet> {

        public Builder() { type(OoiType.LITERATURE); }

        public Builder(LiteratureSnippet original) { super(original); }

        @Override
        public LiteratureSnippet build() { return new LiteratureSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
