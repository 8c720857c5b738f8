/*
 * Holds a navigation sign as a direction code and free text, both optional, and Jackson reads it
 * through Builder.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Sign.Builder.class)
public class Sign {

    private final Sign.Code mCode;
    private final String mText;

    public Sign.Code getCode() { return mCode; }
    public String getText() { return mText; }

    /**
     * Codes map to the lowercase JSON strings shown; with Jackson's default settings, any other
     * string is a deserialization error.
     */
    public enum Code {
        @JsonProperty("start") START,
        @JsonProperty("straight") STRAIGHT,
        @JsonProperty("left") LEFT,
        @JsonProperty("right") RIGHT,
        @JsonProperty("finish") FINISH
    }

    private Sign(Builder builder) {
        mCode = builder.mCode;
        mText = builder.mText;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Sign.Code mCode;
        private String mText;

        public Builder() {}

        /**
         * Copies both fields, so a changed sign can be made from an existing one without touching
         * the existing one.
         */
        public Builder(Sign original) {
            mCode = original.mCode;
            mText = original.mText;
        }

        @JsonProperty("code") public Builder code(Sign.Code code) { mCode = code; return this; }
        @JsonProperty("text") public Builder text(String text) { mText = text; return this; }

        public Sign build() { return new Sign(this); }
    }
}
