/*
 * Holds account-level settings whose only field is the BuddyBeacon settings; Jackson reads them
 * through Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = AccountSettings.Builder.class)
public class AccountSettings {

    private final BuddyBeacon mBuddyBeacon;

    public BuddyBeacon getBuddyBeacon() { return mBuddyBeacon; }

    private AccountSettings(Builder builder) {
        // The beacon is null when the JSON has no buddyBeacon key; no default object is made in
        // its place.
        mBuddyBeacon = builder.mBuddyBeacon;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private BuddyBeacon mBuddyBeacon;

        public Builder() {}

        public Builder(AccountSettings original) {
            mBuddyBeacon = original.mBuddyBeacon;
        }

        @JsonProperty("buddyBeacon") public Builder buddyBeacon(BuddyBeacon buddyBeacon) { mBuddyBeacon = buddyBeacon; return this; }

        public AccountSettings build() { return new AccountSettings(this); }
    }
}
