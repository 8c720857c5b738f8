/*
 * Holds an open count and a total count as primitive ints; Jackson reads them through the nested
 * Builder and build() freezes them.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LiftsInfo.Builder.class)
public class LiftsInfo {

    /**
     * A missing key leaves 0, so an object read from empty JSON reports 0 open of 0 total.
     */
    private final int mOpen;
    private final int mTotal;

    public int getOpen() { return mOpen; }
    public int getTotal() { return mTotal; }

    private LiftsInfo(Builder builder) {
        mOpen = builder.mOpen;
        mTotal = builder.mTotal;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mOpen;
        private int mTotal;

        public Builder() {}

        public Builder(LiftsInfo original) {
            mOpen = original.mOpen;
            mTotal = original.mTotal;
        }

        /**
         * Neither setter checks that open stays at or below total, or that either count is
         * non-negative.
         */
        @JsonProperty("open") public Builder open(int open) { mOpen = open; return this; }
        @JsonProperty("total") public Builder total(int total) { mTotal = total; return this; }

        public LiftsInfo build() { return new LiftsInfo(this); }
    }
}
