/*
 * Holds a single firstName string, read by Jackson through the nested Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = UserClientEdit.Builder.class)
public class UserClientEdit {

    /**
     * Null when the JSON lacks firstName; the getter returns it unchanged, with no trimming or
     * checks.
     */
    private final String mFirstName;

    public String getFirstName() { return mFirstName; }

    private UserClientEdit(Builder builder) {
        mFirstName = builder.mFirstName;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Starts a builder with the current firstName so a changed copy can be built while this object
     * keeps its value.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mFirstName;

        public Builder() {}

        public Builder(UserClientEdit original) {
            mFirstName = original.mFirstName;
        }

        @JsonProperty("firstName") public Builder firstName(String firstName) { mFirstName = firstName; return this; }

        public UserClientEdit build() { return new UserClientEdit(this); }
    }
}
