/*
 * Describes one typed element spanning a from and a to value, with a title; Jackson reads it
 * through the nested Builder and build() fixes the values. The range ends are primitive doubles,
 * while type and title are nullable strings.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Element.Builder.class)
public class Element {

    private final String mType;
    /**
     * A missing "from" or "to" key leaves 0.0, so an element read without either end spans 0.0 to
     * 0.0.
     */
    private final double mFrom;
    private final double mTo;
    private final String mTitle;

    public String getType() { return mType; }
    public double getFrom() { return mFrom; }
    public double getTo() { return mTo; }
    public String getTitle() { return mTitle; }

    private Element(Builder builder) {
        mType = builder.mType;
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        mTitle = builder.mTitle;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mType;
        private double mFrom;
        private double mTo;
        private String mTitle;

        public Builder() {}

        public Builder(Element original) {
            mType = original.mType;
            mFrom = original.mFrom;
            mTo = original.mTo;
            mTitle = original.mTitle;
        }

        @JsonProperty("type") public Builder type(String type) { mType = type; return this; }
        /**
         * Nothing checks that from is less than or equal to to; a pair such as from 5.0 and to 2.0
         * is stored as given.
         */
        @JsonProperty("from") public Builder from(double from) { mFrom = from; return this; }
        @JsonProperty("to") public Builder to(double to) { mTo = to; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }

        public Element build() { return new Element(this); }
    }
}
