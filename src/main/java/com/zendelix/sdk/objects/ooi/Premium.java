/*
 * Carries one userAccess flag, read from JSON by way of the nested Builder and fixed once build is
 * called.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Premium.Builder.class)
public class Premium {

    private final boolean mUserAccess;

    public boolean isUserAccess() { return mUserAccess; }

    private Premium(Builder builder) {
        mUserAccess = builder.mUserAccess;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Copies the flag into a new builder; changing it there leaves this object unchanged.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        /**
         * Starts false, so isUserAccess() reports false both for an explicit false and for JSON
         * lacking userAccess.
         */
        private boolean mUserAccess;

        public Builder() {}

        public Builder(Premium original) {
            mUserAccess = original.mUserAccess;
        }

        @JsonProperty("userAccess") public Builder userAccess(boolean userAccess) { mUserAccess = userAccess; return this; }

        public Premium build() { return new Premium(this); }
    }
}
