/*
 * Wraps a single language string that Jackson reads from the JSON key "lang" through the nested
 * Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = I18n.Builder.class)
public class I18n {

    /**
     * Kept as a plain string with no format check, so any text passes through, and the value is
     * null when the key is missing.
     */
    private final String mLang;

    public String getLang() { return mLang; }

    private I18n(Builder builder) {
        mLang = builder.mLang;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mLang;

        public Builder() {}

        public Builder(I18n original) {
            mLang = original.mLang;
        }

        @JsonProperty("lang") public Builder lang(String lang) { mLang = lang; return this; }

        public I18n build() { return new I18n(this); }
    }
}
