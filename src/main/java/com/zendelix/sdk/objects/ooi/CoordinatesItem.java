/*
 * Describes one coordinate entry as a type, a title and a string value, which Jackson builds
 * through the nested Builder. The type is limited to the nested enum, so the JSON "type" string
 * must match one of its annotated names to become a constant.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CoordinatesItem.Builder.class)
public class CoordinatesItem {

    private final CoordinatesItem.Type mType;
    private final String mTitle;
    private final String mValue;

    public CoordinatesItem.Type getType() { return mType; }
    public String getTitle() { return mTitle; }
    public String getValue() { return mValue; }

    public enum Type {
        /**
         * The only constant; the JSON string "w3w" maps to W3W, and an absent "type" key leaves
         * getType() null.
         */
        @JsonProperty("w3w") W3W
    }

    private CoordinatesItem(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mValue = builder.mValue;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private CoordinatesItem.Type mType;
        private String mTitle;
        private String mValue;

        public Builder() {}

        public Builder(CoordinatesItem original) {
            mType = original.mType;
            mTitle = original.mTitle;
            mValue = original.mValue;
        }

        @JsonProperty("type") public Builder type(CoordinatesItem.Type type) { mType = type; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        /**
         * The value is kept as a raw string; nothing here parses it or checks it against the type.
         */
        @JsonProperty("value") public Builder value(String value) { mValue = value; return this; }

        public CoordinatesItem build() { return new CoordinatesItem(this); }
    }
}
