/*
 * Wraps a single BuddyBeacon as a kind of OtherSnippetData. The type is not stored: getType always
 * returns Type.BUDDY_BEACON, whatever the builder held. Jackson reads the "buddyBeacon" key
 * through Builder, which, unlike the OOI snippet builders, sets no type in its constructor.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;

@JsonDeserialize(builder = BuddyBeaconSnippetData.Builder.class)
public class BuddyBeaconSnippetData extends OtherSnippetData {

    private final BuddyBeacon mBuddyBeacon;

    public BuddyBeacon getBuddyBeacon() { return mBuddyBeacon; }

    @Override
    public Type getType() { return Type.BUDDY_BEACON; }

    /**
     * Only Builder.build() calls this constructor. super(builder) must run first, so the inherited
     * fields are set before the beacon is taken.
     */
    private BuddyBeaconSnippetData(Builder builder) {
        super(builder);
        mBuddyBeacon = builder.mBuddyBeacon;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, BuddyBeaconSnippetData> {

        private BuddyBeacon mBuddyBeacon;

        public Builder() {}

        public Builder(BuddyBeaconSnippetData original) {
            super(original);
            mBuddyBeacon = original.mBuddyBeacon;
        }

        @JsonProperty("buddyBeacon") public Builder buddyBeacon(BuddyBeacon buddyBeacon) { mBuddyBeacon = buddyBeacon; return this; }

        @Override
        public BuddyBeaconSnippetData build() { return new BuddyBeaconSnippetData(this); }

        @Override
        protected Builder self() { return this; }
    }
}
