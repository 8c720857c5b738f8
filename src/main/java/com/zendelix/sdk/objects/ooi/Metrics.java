package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Metrics.Builder.class)
public class Metrics {

    private final double mLength;
    private final Duration mDuration;
    private final Elevation mElevation;

    public double getLength() { return mLength; }
    public Duration getDuration() { return mDuration; }
    public Elevation getElevation() { return mElevation; }

    private Metrics(Builder builder) {
        mLength = builder.mLength;
        mDuration = builder.mDuration;
        mElevation = builder.mElevation;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mLength;
        private Duration mDuration;
        private Elevation mElevation;

        public Builder() {}

        public Builder(Metrics original) {
            mLength = original.mLength;
            mDuration = original.mDuration;
            mElevation = original.mElevation;
        }


        @JsonProperty("length")
        public Builder length(double length) { mLength = length; return this; }

        @JsonProperty("duration")
        public Builder duration(Duration duration) { mDuration = duration; return this; }

        @JsonProperty("elevation")
        public Builder elevation(Elevation elevation) { mElevation = elevation; return this; }

        public Metrics build() { return new Metrics(this); }
    }
}
