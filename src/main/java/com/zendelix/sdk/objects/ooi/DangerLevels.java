/*
 * Holds a top and a bottom level as primitive ints plus an optional altitude; Jackson reads them
 * through the nested Builder and build() freezes them.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = DangerLevels.Builder.class)
public class DangerLevels {

    /**
     * Primitive, so a JSON object without "top" or "bottom" yields 0 rather than null, and callers
     * cannot tell an absent level from a level of 0.
     */
    private final int mTop;
    private final int mBottom;
    /**
     * Boxed, unlike the levels, so a missing altitude reads as null.
     */
    private final Integer mAltitude;

    public int getTop() { return mTop; }
    public int getBottom() { return mBottom; }
    public Integer getAltitude() { return mAltitude; }

    private DangerLevels(Builder builder) {
        mTop = builder.mTop;
        mBottom = builder.mBottom;
        mAltitude = builder.mAltitude;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mTop;
        private int mBottom;
        private Integer mAltitude;

        public Builder() {}

        public Builder(DangerLevels original) {
            mTop = original.mTop;
            mBottom = original.mBottom;
            mAltitude = original.mAltitude;
        }

        /**
         * No range or ordering check links top and bottom; build() accepts any pair of ints.
         */
        @JsonProperty("top") public Builder top(int top) { mTop = top; return this; }
        @JsonProperty("bottom") public Builder bottom(int bottom) { mBottom = bottom; return this; }
        @JsonProperty("altitude") public Builder altitude(Integer altitude) { mAltitude = altitude; return this; }

        public DangerLevels build() { return new DangerLevels(this); }
    }
}
