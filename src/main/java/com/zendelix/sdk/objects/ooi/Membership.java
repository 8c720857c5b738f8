/*
 * Holds a membership level, a pro-user flag and a business level as primitives, which Jackson
 * reads through the nested Builder; missing keys leave 0 or false.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Membership.Builder.class)
public class Membership {

    /**
     * No range is enforced on either level; any int from the JSON is stored.
     */
    private final int mLevel;
    private final boolean mProUser;
    private final int mBusinessLevel;

    public int getLevel() { return mLevel; }
    /**
     * Jackson would otherwise name a boolean is-getter "proUser"; this annotation keeps the
     * written key "isProUser", matching the key the builder reads.
     */
    @JsonProperty("isProUser")
    public boolean isProUser() { return mProUser; }
    public int getBusinessLevel() { return mBusinessLevel; }

    private Membership(Builder builder) {
        mLevel = builder.mLevel;
        mProUser = builder.mProUser;
        mBusinessLevel = builder.mBusinessLevel;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mLevel;
        private boolean mProUser;
        private int mBusinessLevel;

        public Builder() {}

        public Builder(Membership original) {
            mLevel = original.mLevel;
            mProUser = original.mProUser;
            mBusinessLevel = original.mBusinessLevel;
        }

        @JsonProperty("level") public Builder level(int level) { mLevel = level; return this; }
        /**
         * The JSON key keeps its "is" prefix while the builder method drops it; this annotation is
         * what binds the two.
         */
        @JsonProperty("isProUser") public Builder proUser(boolean proUser) { mProUser = proUser; return this; }
        @JsonProperty("businessLevel") public Builder businessLevel(int businessLevel) { mBusinessLevel = businessLevel; return this; }

        public Membership build() { return new Membership(this); }
    }
}
