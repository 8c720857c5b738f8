/*
 * Pairs a difficulty type with its value, both plain strings; Jackson deserializes them through
 * the nested Builder, whose build() freezes them in final fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Difficulty.Builder.class)
public class Difficulty {

    private final String mType;
    /**
     * Kept as a string, so whatever text the JSON carries is stored without being matched against
     * any enum constant.
     */
    private final String mValue;

    public String getType() { return mType; }
    public String getValue() { return mValue; }

    private Difficulty(Builder builder) {
        mType = builder.mType;
        mValue = builder.mValue;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mType;
        private String mValue;

        public Builder() {}

        public Builder(Difficulty original) {
            mType = original.mType;
            mValue = original.mValue;
        }

        @JsonProperty("type") public Builder type(String type) { mType = type; return this; }
        @JsonProperty("value") public Builder value(String value) { mValue = value; return this; }

        public Difficulty build() { return new Difficulty(this); }
    }
}
