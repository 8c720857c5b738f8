/*
 * Holds createdAt and lastModifiedAt as strings, filled by Jackson through the nested Builder and
 * stored in final fields when build is called.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Timestamp.Builder.class)
public class Timestamp {

    /**
     * Both values are kept as the raw strings from the JSON; nothing parses them into dates, so
     * comparing or sorting by time needs the caller to parse them first.
     */
    private final String mCreatedAt;
    private final String mLastModifiedAt;

    public String getCreatedAt() { return mCreatedAt; }
    public String getLastModifiedAt() { return mLastModifiedAt; }

    private Timestamp(Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mLastModifiedAt = builder.mLastModifiedAt;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Returns a builder with both strings.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mCreatedAt;
        private String mLastModifiedAt;

        public Builder() {}

        public Builder(Timestamp original) {
            mCreatedAt = original.mCreatedAt;
            mLastModifiedAt = original.mLastModifiedAt;
        }

        @JsonProperty("createdAt") public Builder createdAt(String createdAt) { mCreatedAt = createdAt; return this; }
        @JsonProperty("lastModifiedAt") public Builder lastModifiedAt(String lastModifiedAt) { mLastModifiedAt = lastModifiedAt; return this; }

        public Timestamp build() { return new Timestamp(this); }
    }
}
