/*
 * Immutable pairing of an id with a BuddyBeaconMessage, read from JSON by its builder. Unlike the
 * IdObject subclasses, it keeps no unmapped JSON keys and has no validity check.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = BuddyBeacon.Builder.class)
public class BuddyBeacon {

    private final String mId;
    /**
     * Nested JSON under "message" is built through BuddyBeaconMessage's own builder.
     */
    private final BuddyBeaconMessage mMessage;

    public String getId() { return mId; }
    public BuddyBeaconMessage getMessage() { return mMessage; }

    private BuddyBeacon(Builder builder) {
        mId = builder.mId;
        mMessage = builder.mMessage;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * The returned builder starts with this instance's id and message, and the message object
     * itself is shared, not copied.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private BuddyBeaconMessage mMessage;

        public Builder() {}

        public Builder(BuddyBeacon original) {
            mId = original.mId;
            mMessage = original.mMessage;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("message") public Builder message(BuddyBeaconMessage message) { mMessage = message; return this; }

        public BuddyBeacon build() { return new BuddyBeacon(this); }
    }
}
