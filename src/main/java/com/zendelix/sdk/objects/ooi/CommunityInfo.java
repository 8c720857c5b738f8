/*
 * Holds a rating value and two counts, ratingCount and conditionCount, which Jackson reads through
 * Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CommunityInfo.Builder.class)
public class CommunityInfo {

    /**
     * These are primitive fields, so keys missing from the JSON leave the builder defaults. The
     * rating then reads 0.0 and the counts read 0, which cannot be told apart from real zeros.
     */
    private final double mRating;
    private final int mRatingCount;
    private final int mConditionCount;

    public double getRating() { return mRating; }
    public int getRatingCount() { return mRatingCount; }
    public int getConditionCount() { return mConditionCount; }

    private CommunityInfo(Builder builder) {
        mRating = builder.mRating;
        mRatingCount = builder.mRatingCount;
        mConditionCount = builder.mConditionCount;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private double mRating;
        private int mRatingCount;
        private int mConditionCount;

        public Builder() {}

        /**
         * Copies all three values, so newBuilder can change one figure and keep the others.
         */
        public Builder(CommunityInfo original) {
            mRating = original.mRating;
            mRatingCount = original.mRatingCount;
            mConditionCount = original.mConditionCount;
        }

        @JsonProperty("rating") public Builder rating(double rating) { mRating = rating; return this; }
        @JsonProperty("ratingCount") public Builder ratingCount(int ratingCount) { mRatingCount = ratingCount; return this; }
        @JsonProperty("conditionCount") public Builder conditionCount(int conditionCount) { mConditionCount = conditionCount; return this; }

        public CommunityInfo build() { return new CommunityInfo(this); }
    }
}
