/*
 * Holds a single LocationHistory value that sets when location history is visible; Jackson reads
 * it through Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = BuddyBeacon.Builder.class)
public class BuddyBeacon {

    private final BuddyBeacon.LocationHistory mLocationHistory;

    public BuddyBeacon.LocationHistory getLocationHistory() { return mLocationHistory; }

    public enum LocationHistory {
        @JsonProperty("alwaysVisible") ALWAYS_VISIBLE("alwaysVisible"),
        @JsonProperty("visibleWhilstSending") VISIBLE_WHILST_SENDING("visibleWhilstSending"),
        @JsonProperty("neverVisible") NEVER_VISIBLE("neverVisible");

        public final String mRawValue;

        LocationHistory(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    private BuddyBeacon(Builder builder) {
        // An absent locationHistory key leaves this null, because no default constant is chosen.
        mLocationHistory = builder.mLocationHistory;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private BuddyBeacon.LocationHistory mLocationHistory;

        public Builder() {}

        public Builder(BuddyBeacon original) {
            mLocationHistory = original.mLocationHistory;
        }

        @JsonProperty("locationHistory") public Builder locationHistory(BuddyBeacon.LocationHistory locationHistory) { mLocationHistory = locationHistory; return this; }

        public BuddyBeacon build() { return new BuddyBeacon(this); }
    }
}
