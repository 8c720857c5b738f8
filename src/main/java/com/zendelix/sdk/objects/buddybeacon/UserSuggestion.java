/*
 * Immutable id-and-title pair read from JSON through its builder. It does not extend IdObject, so
 * it has no isValid check and keeps no extra JSON keys.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = UserSuggestion.Builder.class)
public class UserSuggestion {

    private final String mId;
    private final String mTitle;

    public String getId() { return mId; }
    public String getTitle() { return mTitle; }

    private UserSuggestion(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Returns a builder preset with this id and title; the instance itself never changes.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mTitle;

        public Builder() {}

        public Builder(UserSuggestion original) {
            mId = original.mId;
            mTitle = original.mTitle;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        /**
         * Any title, including null or empty, is stored unchanged.
         */
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }

        public UserSuggestion build() { return new UserSuggestion(this); }
    }
}
