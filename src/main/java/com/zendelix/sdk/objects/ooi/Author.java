/*
 * Holds an author as an id and a name, read from JSON through Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Author.Builder.class)
public class Author {

    /**
     * Both values are stored as given and may be null, and nothing checks the name against the id.
     */
    private final String mId;
    private final String mName;

    public String getId() { return mId; }
    public String getName() { return mName; }

    private Author(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mName;

        public Builder() {}

        /**
         * Copies both fields, so newBuilder can change the name and keep the id, or the other way
         * round.
         */
        public Builder(Author original) {
            mId = original.mId;
            mName = original.mName;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }

        public Author build() { return new Author(this); }
    }
}
