/*
 * Immutable holder for an icon's name, read from the "name" JSON field through the nested Builder.
 * newBuilder starts a builder pre-filled with that name for making a changed copy.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = IconFontIcon.Builder.class)
public class IconFontIcon {

    private final String mName;

    public String getName() { return mName; }

    private IconFontIcon(Builder builder) {
        mName = builder.mName;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;

        public Builder() {}

        public Builder(IconFontIcon original) {
            mName = original.mName;
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }

        /**
         * There is no validation: a builder with no name builds an icon whose getName returns
         * null.
         */
        public IconFontIcon build() { return new IconFontIcon(this); }
    }
}
