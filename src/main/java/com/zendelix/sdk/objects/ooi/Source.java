/*
 * Holds an id, name and url as strings, filled from JSON by Jackson through the nested Builder and
 * frozen into final fields by build.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Source.Builder.class)
public class Source {

    private final String mId;
    private final String mName;
    /**
     * Stored as plain text; it is not parsed into a URL object or checked, so a malformed value
     * passes through unchanged.
     */
    private final String mUrl;

    public String getId() { return mId; }
    public String getName() { return mName; }
    public String getUrl() { return mUrl; }

    private Source(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mUrl = builder.mUrl;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Produces a builder with all three strings, for example to swap only the url and build a new
     * Source.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mName;
        private String mUrl;

        public Builder() {}

        public Builder(Source original) {
            mId = original.mId;
            mName = original.mName;
            mUrl = original.mUrl;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("url") public Builder url(String url) { mUrl = url; return this; }

        public Source build() { return new Source(this); }
    }
}
