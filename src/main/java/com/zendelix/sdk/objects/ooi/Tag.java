/*
 * Holds three strings for a tag, name, title and iconUrl, set by Jackson through the nested
 * Builder and made final by build.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Tag.Builder.class)
public class Tag {

    /**
     * Null when the matching JSON key is absent, as with the other two strings.
     */
    private final String mName;
    private final String mTitle;
    /**
     * Kept as received; the icon is not fetched or checked here.
     */
    private final String mIconUrl;

    public String getName() { return mName; }
    public String getTitle() { return mTitle; }
    public String getIconUrl() { return mIconUrl; }

    private Tag(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mIconUrl = builder.mIconUrl;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Returns a builder with all three strings, so a caller can change one of them and build a new
     * Tag while this one stays unchanged.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mTitle;
        private String mIconUrl;

        public Builder() {}

        public Builder(Tag original) {
            mName = original.mName;
            mTitle = original.mTitle;
            mIconUrl = original.mIconUrl;
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("iconUrl") public Builder iconUrl(String iconUrl) { mIconUrl = iconUrl; return this; }

        public Tag build() { return new Tag(this); }
    }
}
