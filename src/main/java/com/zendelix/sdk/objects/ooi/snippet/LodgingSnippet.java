/*
 * Models the short form of a lodging: the shared snippet fields plus price information and a star
 * category. The nested Builder presets the LODGING type and is what Jackson calls for JSON input.
 * Its setters fill the generic LodgingBaseBuilder, whose fields the protected constructor reads
 * when build() runs. newBuilder() reverses the path, seeding a Builder from an instance.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.StarCategory;

@JsonDeserialize(builder = LodgingSnippet.Builder.class)
public class LodgingSnippet extends OoiSnippetBase {

    private final PriceInfo mPriceInfo;
    private final StarCategory mStarCategory;

    public PriceInfo getPriceInfo() { return mPriceInfo; }
    public StarCategory getStarCategory() { return mStarCategory; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    /**
     * Takes a base builder rather than the concrete one, so builders of subclasses can construct
     * through this constructor as well.
     */
    protected LodgingSnippet(LodgingBaseBuilder<?, ? extends LodgingSnippet> builder) {
        super(builder);
        mPriceInfo = builder.mPriceInfo;
        mStarCategory = builder.mStarCategory;
    }

    public static LodgingBaseBuilder<?, ? extends LodgingSnippet> builder() { return new Builder(); }

    @Override
    public LodgingBaseBuilder<?, ? extends LodgingSnippet> newBuilder() { return new Builder(this); }

    public abstract static class LodgingBaseBuilder<T extends LodgingBaseBuilder<T, V>, V extends LodgingSnippet> extends OoiSnippetBuilder<T, V> {

        private PriceInfo mPriceInfo;
        private StarCategory mStarCategory;

        protected LodgingBaseBuilder() {}

        /**
         * Both values are copied by reference; either may be null when the JSON lacked it.
         */
        protected LodgingBaseBuilder(LodgingSnippet original) {
            super(original);
            mPriceInfo = original.mPriceInfo;
            mStarCategory = original.mStarCategory;
        }

        @JsonProperty("priceInfo") public T priceInfo(PriceInfo priceInfo) { mPriceInfo = priceInfo; return self(); }
        @JsonProperty("starCategory") public T starCategory(StarCategory starCategory) { mStarCategory = starCategory; return self(); }
    }

    public static final class Builder extends LodgingBaseBuilder<Builder, LodgingSnippet> {

        public Builder() { type(OoiType.LODGING); }

        public Builder(LodgingSnippet original) { super(original); }

        @Override
        public LodgingSnippet build() { return new LodgingSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
