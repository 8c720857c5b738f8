/*
 * Holds a license's short text and a URL string, both read by Jackson through the nested Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = License.Builder.class)
public class License {

    /**
     * Named mShort because short is a Java keyword and cannot serve as an identifier.
     */
    private final String mShort;
    private final String mUrl;

    public String getShort() { return mShort; }
    public String getUrl() { return mUrl; }

    private License(Builder builder) {
        mShort = builder.mShort;
        mUrl = builder.mUrl;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mShort;
        private String mUrl;

        public Builder() {}

        public Builder(License original) {
            mShort = original.mShort;
            mUrl = original.mUrl;
        }

        /**
         * The setter is named shortText for the same reason; the annotation maps the JSON key
         * "short" onto it.
         */
        @JsonProperty("short") public Builder shortText(String shortText) { mShort = shortText; return this; }
        @JsonProperty("url") public Builder url(String url) { mUrl = url; return this; }

        public License build() { return new License(this); }
    }
}
