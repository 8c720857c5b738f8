/*
 * Groups a name and title with a list of Tag objects, read from JSON by Jackson through the nested
 * Builder; each element of tags is built through Tag's own Builder. The list passes through
 * CollectionUtils.safeCopy both in the private constructor and in the copy constructor used by
 * newBuilder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

@JsonDeserialize(builder = TagGroup.Builder.class)
public class TagGroup {

    private final String mName;
    private final String mTitle;
    private final List<Tag> mTags;

    public String getName() { return mName; }
    public String getTitle() { return mTitle; }
    public List<Tag> getTags() { return mTags; }

    private TagGroup(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mTags = CollectionUtils.safeCopy(builder.mTags);
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mTitle;
        private List<Tag> mTags;

        public Builder() {}

        public Builder(TagGroup original) {
            mName = original.mName;
            mTitle = original.mTitle;
            mTags = CollectionUtils.safeCopy(original.mTags);
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        /**
         * Sets the list reference held by the builder; it reaches the TagGroup only through the
         * safeCopy call in the constructor when build runs.
         */
        @JsonProperty("tags") public Builder tags(List<Tag> tags) { mTags = tags; return this; }

        public TagGroup build() { return new TagGroup(this); }
    }
}
