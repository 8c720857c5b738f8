/*
 * Immutable date-and-flag value read from JSON through its builder, with newBuilder giving a
 * builder preset from an existing instance so that a changed copy can be made.
 */
package com.zendelix.sdk.objects.availability;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Availability.Builder.class)
public class Availability {

    private final String mDate;
    /**
     * A primitive, so a JSON object without "available" yields false rather than null.
     */
    private final boolean mAvailable;

    public String getDate() { return mDate; }
    public boolean isAvailable() { return mAvailable; }

    private Availability(Builder builder) {
        mDate = builder.mDate;
        mAvailable = builder.mAvailable;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Edits on the returned builder leave this instance unchanged; call build on it to get the
     * altered copy.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mDate;
        private boolean mAvailable;

        public Builder() {}

        public Builder(Availability original) {
            mDate = original.mDate;
            mAvailable = original.mAvailable;
        }

        @JsonProperty("date") public Builder date(String date) { mDate = date; return this; }
        @JsonProperty("available") public Builder available(boolean available) { mAvailable = available; return this; }

        public Availability build() { return new Availability(this); }
    }
}
