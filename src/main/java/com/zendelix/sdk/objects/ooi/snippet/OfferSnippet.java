/*
 * Models the short form of an offer: the shared snippet fields plus price information and an offer
 * end kept as a plain string. Jackson creates instances by filling the nested Builder, which
 * presets the OFFER type, and then calling build(). newBuilder() seeds a Builder with this
 * instance's values so callers can derive changed copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.PriceInfo;

@JsonDeserialize(builder = OfferSnippet.Builder.class)
public class OfferSnippet extends OoiSnippetBase {

    private final PriceInfo mPriceInfo;
    /**
     * Stored exactly as received; nothing in this class parses or checks the string.
     */
    private final String mOfferEnd;

    public PriceInfo getPriceInfo() { return mPriceInfo; }
    public String getOfferEnd() { return mOfferEnd; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected OfferSnippet(OfferBaseBuilder<?, ? extends OfferSnippet> builder) {
        super(builder);
        mPriceInfo = builder.mPriceInfo;
        mOfferEnd = builder.mOfferEnd;
    }

    public static OfferBaseBuilder<?, ? extends OfferSnippet> builder() { return new Builder(); }

    @Override
    public OfferBaseBuilder<?, ? extends OfferSnippet> newBuilder() { return new Builder(this); }

    public abstract static class OfferBaseBuilder<T extends OfferBaseBuilder<T, V>, V extends OfferSnippet> extends OoiSnippetBuilder<T, V> {

        private PriceInfo mPriceInfo;
        private String mOfferEnd;

        protected OfferBaseBuilder() {}

        protected OfferBaseBuilder(OfferSnippet original) {
            super(original);
            mPriceInfo = original.mPriceInfo;
            mOfferEnd = original.mOfferEnd;
        }

        @JsonProperty("priceInfo") public T priceInfo(PriceInfo priceInfo) { mPriceInfo = priceInfo; return self(); }
        @JsonProperty("offerEnd") public T offerEnd(String offerEnd) { mOfferEnd = offerEnd; return self(); }
    }

    public static final class Builder extends OfferBaseBuilder<Builder, OfferSnippet> {

        /**
         * Runs before Jackson's setters. Because "type" stays visible to the builder, a "type"
         * value in the JSON overwrites this preset.
         */
        public Builder() { type(OoiType.OFFER); }

        public Builder(OfferSnippet original) { super(original); }

        @Override
        public OfferSnippet build() { return new OfferSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
