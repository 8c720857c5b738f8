package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Simplified object with duration properties.
 */
@SuppressWarnings("ConstantConditions")
@JsonDeserialize(builder = Duration.Builder.class)
public class Duration {

    /**
     * This is a primitive double, so a missing "minimal" key leaves 0.0. That cannot be told apart
     * from an explicit zero.
     */
    private final double mMinimal;

    public double getMinimal() {
        return mMinimal;
    }

    private Duration(Builder builder) {
        mMinimal = builder.mMinimal;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Jackson fills this builder through minimal(double), the only mapped setter, and then calls
     * build(), its default build method name.
     */
    public static final class Builder {

        private double mMinimal;

        public Builder() {}

        public Builder(Duration duration) {
            mMinimal = duration.mMinimal;
        }

        /**
         * Sets the duration value.
         *
         * @param minimal The duration value.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("minimal")
        @NonNull
        public Builder minimal(double minimal) {
            // There is no range check; negative values, NaN or infinity are stored as given.
            mMinimal = minimal;
            return this;
        }

        /**
         * Returns a {@code Duration} built from the parameters previously set.
         *
         * @return A {@code Duration} built from the parameters previously set.
         */
        @NonNull
        public Duration build() {
            return new Duration(this);
        }
    }
}
