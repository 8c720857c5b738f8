/*
 * Groups a length, a duration, an Elevation and a speed into one immutable value that Jackson
 * reads through the nested Builder. Length and speed are boxed numbers and the other two are
 * nested objects, so every field can be null when its key is missing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Metrics.Builder.class)
public class Metrics {

    private final Integer mLength;
    /**
     * This Duration resolves to a type in this package, not java.time.Duration, since the file
     * imports no java.time type.
     */
    private final Duration mDuration;
    private final Elevation mElevation;
    private final Double mSpeed;

    public Integer getLength() { return mLength; }
    public Duration getDuration() { return mDuration; }
    public Elevation getElevation() { return mElevation; }
    /**
     * The speed is read as given; nothing derives it from length and duration.
     */
    public Double getSpeed() { return mSpeed; }

    private Metrics(Builder builder) {
        mLength = builder.mLength;
        mDuration = builder.mDuration;
        mElevation = builder.mElevation;
        mSpeed = builder.mSpeed;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Integer mLength;
        private Duration mDuration;
        private Elevation mElevation;
        private Double mSpeed;

        public Builder() {}

        public Builder(Metrics original) {
            mLength = original.mLength;
            mDuration = original.mDuration;
            mElevation = original.mElevation;
            mSpeed = original.mSpeed;
        }

        @JsonProperty("length") public Builder length(Integer length) { mLength = length; return this; }
        @JsonProperty("duration") public Builder duration(Duration duration) { mDuration = duration; return this; }
        @JsonProperty("elevation") public Builder elevation(Elevation elevation) { mElevation = elevation; return this; }
        /**
         * Like the other setters, this stores the value unchanged and returns the same builder for
         * chaining.
         */
        @JsonProperty("speed") public Builder speed(Double speed) { mSpeed = speed; return this; }

        public Metrics build() { return new Metrics(this); }
    }
}
