/*
 * Icon with a URL and a colour string on top of IdObject's id and extra JSON keys. It is read from
 * JSON through a builder that reuses the inherited id and set methods.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Icon.Builder.class)
public class Icon extends IdObject {

    private final String mUrl;
    /**
     * Kept as the raw JSON string; no colour parsing happens here.
     */
    private final String mColor;

    public String getUrl() { return mUrl; }
    public String getColor() { return mColor; }

    private Icon(Builder builder) {
        super(builder);
        mUrl = builder.mUrl;
        mColor = builder.mColor;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, Icon> {

        private String mUrl;
        private String mColor;

        public Builder() {}

        public Builder(Icon original) {
            super(original);
            mUrl = original.mUrl;
            mColor = original.mColor;
        }

        @JsonProperty("url") public Builder url(String url) { mUrl = url; return this; }
        @JsonProperty("color") public Builder color(String color) { mColor = color; return this; }

        @Override
        public Icon build() { return new Icon(this); }

        /**
         * Returning this keeps the Icon.Builder type through the inherited builder calls, so url
         * and color can still be chained after them.
         */
        @Override
        protected Builder self() { return this; }
    }
}
