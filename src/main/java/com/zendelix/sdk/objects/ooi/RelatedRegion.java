/*
 * Pairs an id with a title for a region, read by Jackson through the nested Builder whose setters
 * match the JSON keys id and title.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RelatedRegion.Builder.class)
public class RelatedRegion {

    /**
     * Stored as a string exactly as received; nothing here checks its format or looks up the
     * region.
     */
    private final String mId;
    private final String mTitle;

    public String getId() { return mId; }
    public String getTitle() { return mTitle; }

    private RelatedRegion(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Returns a builder seeded with both values.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mTitle;

        public Builder() {}

        public Builder(RelatedRegion original) {
            mId = original.mId;
            mTitle = original.mTitle;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }

        public RelatedRegion build() { return new RelatedRegion(this); }
    }
}
