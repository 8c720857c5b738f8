/*
 * Holds one integer, snowfallTotalTop, read by Jackson through the nested Builder and fixed by
 * build.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SnowInfo.Builder.class)
public class SnowInfo {

    private final int mSnowfallTotalTop;

    public int getSnowfallTotalTop() { return mSnowfallTotalTop; }

    private SnowInfo(Builder builder) {
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Returns a builder holding the current value.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        /**
         * Defaults to 0 when the JSON lacks snowfallTotalTop, so a missing value reads as 0; the
         * number is stored as received, with no unit conversion.
         */
        private int mSnowfallTotalTop;

        public Builder() {}

        public Builder(SnowInfo original) {
            mSnowfallTotalTop = original.mSnowfallTotalTop;
        }

        @JsonProperty("snowfallTotalTop") public Builder snowfallTotalTop(int snowfallTotalTop) { mSnowfallTotalTop = snowfallTotalTop; return this; }

        public SnowInfo build() { return new SnowInfo(this); }
    }
}
