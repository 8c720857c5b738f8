/*
 * Holds a name and a price text as plain strings, set by Jackson through the nested Builder's name
 * and priceText setters and then frozen by build.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PriceInfo.Builder.class)
public class PriceInfo {

    private final String mName;
    /**
     * Kept as the text received; nothing here parses it into a number or currency, so any
     * formatting comes with the input.
     */
    private final String mPriceText;

    public String getName() { return mName; }
    public String getPriceText() { return mPriceText; }

    private PriceInfo(Builder builder) {
        mName = builder.mName;
        mPriceText = builder.mPriceText;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Returns a builder preloaded with both strings.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mPriceText;

        public Builder() {}

        public Builder(PriceInfo original) {
            mName = original.mName;
            mPriceText = original.mPriceText;
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("priceText") public Builder priceText(String priceText) { mPriceText = priceText; return this; }

        public PriceInfo build() { return new PriceInfo(this); }
    }
}
