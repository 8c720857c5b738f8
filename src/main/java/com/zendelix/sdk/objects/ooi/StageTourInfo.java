package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * Properties of multiple day trips.
 */
@JsonDeserialize(builder = StageTourInfo.Builder.class)
public class StageTourInfo implements Validatable {

    @NonNull
    private final IdObject mPartOf;

    /**
     * This is a primitive int, so a missing "stage" key leaves 0, the same as an explicit 0.
     */
    private final int mStage;

    /**
     * This can return null when partOf was never set, so check isValid() before using the result.
     */
    @NonNull
    public IdObject partOf() {
        return mPartOf;
    }

    /**
     * An integer representing the order of this stage within a tour.
     *
     * @return The stage.
     */
    public int getStage() {
        return mStage;
    }

    /**
     * Valid only when partOf is present and itself valid. mStage is not checked, so any int,
     * including 0 or negatives, passes.
     */
    @Override
    public boolean isValid() {
        return mPartOf != null && mPartOf.isValid();
    }

    private StageTourInfo(Builder builder) {
        mPartOf = builder.mPartOf;
        mStage = builder.mStage;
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

        /**
         * There is no default; this stays null until partOf() or the copy constructor sets it.
         */
        @NonNull
        private IdObject mPartOf;

        private int mStage;

        public Builder() {}

        public Builder(StageTourInfo info) {
            // This copies the reference, so the original and the new builder share the same
            // IdObject.
            mPartOf = info.mPartOf;
            mStage = info.mStage;
        }

        /**
         * Sets the base object that this part of a stage is a part of.
         *
         * @param partOf The base object that this part of the trip is a part of.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @NonNull
        @JsonProperty("partOf")
        public Builder partOf(@NonNull IdObject partOf) {
            mPartOf = partOf;
            return this;
        }

        /**
         * An integer representing the order of this stage within a tour.
         *
         * @param stage An integer representing the order of this stage within a tour.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("stage")
        @NonNull
        public Builder stage(int stage) {
            mStage = stage;
            return this;
        }

        /**
         * Returns a {@code StageTourInfo} built from the parameters previously set.
         *
         * @return A {@code StageTourInfo} built from the parameters previously set.
         */
        @NonNull
        public StageTourInfo build() {
            // build() does not call isValid(), so an incomplete builder still yields an instance.
            return new StageTourInfo(this);
        }
    }
}
