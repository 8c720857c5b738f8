/*
 * Immutable wind description read from JSON through the Builder and copied back with newBuilder():
 * a speed, a direction typed as Exposition from the ooi package, and a strength on the Importance
 * scale.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Exposition;

@JsonDeserialize(builder = Wind.Builder.class)
public class Wind {

    /**
     * Primitive, so a missing "speed" key leaves 0.0; direction and strength are enums and stay
     * null when absent.
     */
    private final double mSpeed;
    private final Exposition mDirection;
    private final Importance mStrength;

    public double getSpeed() { return mSpeed; }
    public Exposition getDirection() { return mDirection; }
    public Importance getStrength() { return mStrength; }

    private Wind(Builder builder) {
        mSpeed = builder.mSpeed;
        mDirection = builder.mDirection;
        mStrength = builder.mStrength;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mSpeed;
        private Exposition mDirection;
        private Importance mStrength;

        public Builder() {}

        /**
         * Copies the speed by value and the two enum constants by reference, so the new Builder
         * starts equal to the original.
         */
        public Builder(Wind original) {
            mSpeed = original.mSpeed;
            mDirection = original.mDirection;
            mStrength = original.mStrength;
        }

        @JsonProperty("speed") public Builder speed(double speed) { mSpeed = speed; return this; }
        @JsonProperty("direction") public Builder direction(Exposition direction) { mDirection = direction; return this; }
        @JsonProperty("strength") public Builder strength(Importance strength) { mStrength = strength; return this; }

        public Wind build() { return new Wind(this); }
    }
}
