/*
 * Immutable region record holding an id, a title and a BoundingBox, read from JSON through its
 * Builder. Jackson calls the annotated setters for the keys present and then build(). newBuilder()
 * copies every field into a fresh Builder so one value can be changed and a new instance built.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

@JsonDeserialize(builder = GeoRegion.Builder.class)
public class GeoRegion {

    private final String mId;
    private final String mTitle;
    private final BoundingBox mBbox;

    public String getId() { return mId; }
    public String getTitle() { return mTitle; }
    public BoundingBox getBbox() { return mBbox; }

    private GeoRegion(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mBbox = builder.mBbox;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mTitle;
        private BoundingBox mBbox;

        public Builder() {}

        /**
         * Plain assignment copies references, so the new instance shares the same BoundingBox
         * object as the original.
         */
        public Builder(GeoRegion original) {
            mId = original.mId;
            mTitle = original.mTitle;
            mBbox = original.mBbox;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("bbox") public Builder bbox(BoundingBox bbox) { mBbox = bbox; return this; }

        public GeoRegion build() { return new GeoRegion(this); }
    }
}
