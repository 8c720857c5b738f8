/*
 * Immutable wrapper around a single default speed read from the JSON key "default", with a shared
 * DEFAULT instance set to 4.0.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RoutingSpeed.Builder.class)
public class RoutingSpeed {

    /**
     * A primitive, so an object without "default" builds with 0.0.
     */
    private final double mDefault;

    public double getDefault() { return mDefault; }

    /**
     * 4 km/h, a walking pace.
     */
    public static final RoutingSpeed DEFAULT = builder().defaultSpeed(4.0).build();

    private RoutingSpeed(Builder builder) {
        mDefault = builder.mDefault;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mDefault;

        public Builder() {}

        public Builder(RoutingSpeed original) {
            mDefault = original.mDefault;
        }

        /**
         * "default" is a Java keyword, so the setter has another name and the annotation binds it
         * to that JSON key.
         */
        @JsonProperty("default") public Builder defaultSpeed(double defaultSpeed) { mDefault = defaultSpeed; return this; }

        public RoutingSpeed build() { return new RoutingSpeed(this); }
    }
}
