/*
 * Immutable id and URL pair, made only through its Builder, which Jackson also uses to read the
 * JSON members "id" and "url".
 */
package com.zendelix.sdk.objects.community.share;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson fills a Builder and calls build(), so a missing member leaves its field null.
 */
@JsonDeserialize(builder = ShareableObject.Builder.class)
public class ShareableObject {

    private final String mId;
    private final String mUrl;

    public String getId() { return mId; }
    public String getUrl() { return mUrl; }

    private ShareableObject(Builder builder) {
        mId = builder.mId;
        mUrl = builder.mUrl;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Copies both fields into a new builder; changing it never touches this object.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mUrl;

        public Builder() {}

        public Builder(ShareableObject original) {
            mId = original.mId;
            mUrl = original.mUrl;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("url") public Builder url(String url) { mUrl = url; return this; }

        public ShareableObject build() { return new ShareableObject(this); }
    }
}
