package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Elevation.Builder.class)
public class Elevation {

    private final double mAscent;
    private final double mDescent;
    private final double mMinAltitude;
    private final double mMaxAltitude;

    public double getAscent() { return mAscent; }
    public double getDescent() { return mDescent; }
    public double getMinAltitude() { return mMinAltitude; }
    public double getMaxAltitude() { return mMaxAltitude; }

    private Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mAscent;
        private double mDescent;
        private double mMinAltitude;
        private double mMaxAltitude;

        public Builder() {}

        public Builder(Elevation original) {
            mAscent = original.mAscent;
            mDescent = original.mDescent;
            mMinAltitude = original.mMinAltitude;
            mMaxAltitude = original.mMaxAltitude;
        }


        @JsonProperty("ascent")
        public Builder ascent(double ascent) { mAscent = ascent; return this; }

        @JsonProperty("descent")
        public Builder descent(double descent) { mDescent = descent; return this; }

        @JsonProperty("minAltitude")
        public Builder minAltitude(double minAltitude) { mMinAltitude = minAltitude; return this; }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(double maxAltitude) { mMaxAltitude = maxAltitude; return this; }

        public Elevation build() { return new Elevation(this); }
    }
}
