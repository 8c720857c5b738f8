package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Simplified object with distance properties.
 */
@SuppressWarnings("ConstantConditions")
@JsonDeserialize(builder = Distance.Builder.class)
public class Distance {

    /**
     * All three parts are boxed Integers, so a key missing from the JSON stays null and can be
     * told apart from a real 0. No total or unit conversion happens here; each value is kept
     * exactly as received.
     */
    @Nullable
    private final Integer mFlat;

    @Nullable
    private final Integer mUpHill;

    @Nullable
    private final Integer mDownHill;

    @Nullable
    public Integer getFlat() {
        return mFlat;
    }

    @Nullable
    public Integer getUpHill() {
        return mUpHill;
    }

    @Nullable
    public Integer getDownHill() {
        return mDownHill;
    }

    /**
     * Only the builder creates instances. Fields are copied one by one, so a new field must also
     * be added here, in the builder copy constructor and as a setter, or newBuilder() will drop
     * it.
     */
    private Distance(Builder builder) {
        mFlat = builder.mFlat;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        @Nullable
        private Integer mFlat;

        @Nullable
        private Integer mUpHill;

        @Nullable
        private Integer mDownHill;

        /**
         * Jackson needs this public no-argument constructor to create the builder.
         */
        public Builder() {}

        /**
         * Starts from an existing Distance so single parts can be changed. Passing null to a
         * setter afterwards clears that part; the source object is never modified.
         */
        public Builder(Distance distance) {
            mFlat = distance.mFlat;
            mUpHill = distance.mUpHill;
            mDownHill = distance.mDownHill;
        }

        /**
         * Sets the flat component of the distance.
         *
         * @param flat The flat distance.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("flat")
        @NonNull
        public Builder flat(@Nullable Integer flat) {
            mFlat = flat;
            return this;
        }

        /**
         * Sets the uphill component of the distance.
         *
         * @param upHill The uphill distance.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("upHill")
        @NonNull
        public Builder upHill(@Nullable Integer upHill) {
            mUpHill = upHill;
            return this;
        }

        /**
         * Sets the downhill component of the distance.
         *
         * @param downHill The downhill distance.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("downHill")
        @NonNull
        public Builder downHill(@Nullable Integer downHill) {
            mDownHill = downHill;
            return this;
        }

        /**
         * Returns a {@code Distance} built from the parameters previously set.
         *
         * @return A {@code Distance} built from the parameters previously set.
         */
        @NonNull
        public Distance build() {
            return new Distance(this);
        }
    }
}
