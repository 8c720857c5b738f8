/*
 * Carries ascent, descent, and minimum and maximum altitude as four nullable Integers. Jackson
 * deserializes them through the nested Builder, and build() copies them into final fields. No
 * value is computed from the others; each comes straight from its own JSON key.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Elevation.Builder.class)
public class Elevation {

    /**
     * Boxed so that each figure can be absent: a missing key leaves null, and unboxing that null
     * into an int throws a NullPointerException.
     */
    private final Integer mAscent;
    private final Integer mDescent;
    private final Integer mMinAltitude;
    private final Integer mMaxAltitude;

    public Integer getAscent() { return mAscent; }
    public Integer getDescent() { return mDescent; }
    public Integer getMinAltitude() { return mMinAltitude; }
    public Integer getMaxAltitude() { return mMaxAltitude; }

    private Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Integer mAscent;
        private Integer mDescent;
        private Integer mMinAltitude;
        private Integer mMaxAltitude;

        public Builder() {}

        /**
         * Copies the four references, so newBuilder() can change one figure while keeping the
         * rest.
         */
        public Builder(Elevation original) {
            mAscent = original.mAscent;
            mDescent = original.mDescent;
            mMinAltitude = original.mMinAltitude;
            mMaxAltitude = original.mMaxAltitude;
        }

        @JsonProperty("ascent") public Builder ascent(Integer ascent) { mAscent = ascent; return this; }
        @JsonProperty("descent") public Builder descent(Integer descent) { mDescent = descent; return this; }
        /**
         * No check ties minAltitude to maxAltitude, so a minimum above the maximum is stored as
         * read.
         */
        @JsonProperty("minAltitude") public Builder minAltitude(Integer minAltitude) { mMinAltitude = minAltitude; return this; }
        @JsonProperty("maxAltitude") public Builder maxAltitude(Integer maxAltitude) { mMaxAltitude = maxAltitude; return this; }

        public Elevation build() { return new Elevation(this); }
    }
}
