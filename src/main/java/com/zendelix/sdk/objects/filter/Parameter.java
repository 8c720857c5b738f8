/*
 * Immutable name, value and type triple read by Jackson through its Builder; the type is a
 * two-case enum read from and written as a JSON string.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Parameter.Builder.class)
public class Parameter {

    private final String mName;
    private final String mValue;
    private final Parameter.Type mType;

    public String getName() { return mName; }
    /**
     * A single string, whatever the type.
     */
    public String getValue() { return mValue; }
    public Parameter.Type getType() { return mType; }

    /**
     * Each case maps to the JSON string given in its annotation; with Jackson's default settings
     * any other string makes deserialisation fail.
     */
    public enum Type {
        @JsonProperty("singleValue") SINGLE_VALUE,
        @JsonProperty("multiValue") MULTI_VALUE
    }

    /**
     * Copies the builder's three fields as they are; none is checked, so any of them may be null.
     */
    private Parameter(Builder builder) {
        mName = builder.mName;
        mValue = builder.mValue;
        mType = builder.mType;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * A builder prefilled with this parameter's name, value and type, for making a changed copy.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mValue;
        private Parameter.Type mType;

        public Builder() {}

        public Builder(Parameter original) {
            mName = original.mName;
            mValue = original.mValue;
            mType = original.mType;
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("value") public Builder value(String value) { mValue = value; return this; }
        @JsonProperty("type") public Builder type(Parameter.Type type) { mType = type; return this; }

        public Parameter build() { return new Parameter(this); }
    }
}
