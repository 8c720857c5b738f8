/*
 * Holds one legend entry made of a type, a title and a color, all strings. Jackson fills them
 * through the nested Builder before build() copies them into final fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LegendEntry.Builder.class)
public class LegendEntry {

    private final String mType;
    private final String mTitle;
    /**
     * The color stays as the raw JSON string; nothing here parses it or checks its format.
     */
    private final String mColor;

    public String getType() { return mType; }
    public String getTitle() { return mTitle; }
    public String getColor() { return mColor; }

    private LegendEntry(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mColor = builder.mColor;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mType;
        private String mTitle;
        private String mColor;

        public Builder() {}

        /**
         * Used by newBuilder() to start from an existing entry, for example to change only the
         * color and build a second entry.
         */
        public Builder(LegendEntry original) {
            mType = original.mType;
            mTitle = original.mTitle;
            mColor = original.mColor;
        }

        @JsonProperty("type") public Builder type(String type) { mType = type; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("color") public Builder color(String color) { mColor = color; return this; }

        public LegendEntry build() { return new LegendEntry(this); }
    }
}
