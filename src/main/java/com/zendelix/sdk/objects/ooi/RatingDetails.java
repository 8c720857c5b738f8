/*
 * Stores five integers keyed oneStar through fiveStar, read from JSON by Jackson through the
 * nested Builder and copied into final fields by the private constructor. No totals or averages
 * are derived here; callers combine the values themselves, e.g. values 2, 0, 1, 3 and 4 sum to 10
 * only when a caller adds the five getters.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingDetails.Builder.class)
public class RatingDetails {

    /**
     * Each field defaults to 0 when its key is missing from the JSON, so absent and zero cannot be
     * told apart.
     */
    private final int mOneStar;
    private final int mTwoStar;
    private final int mThreeStar;
    private final int mFourStar;
    private final int mFiveStar;

    public int getOneStar() { return mOneStar; }
    public int getTwoStar() { return mTwoStar; }
    public int getThreeStar() { return mThreeStar; }
    public int getFourStar() { return mFourStar; }
    public int getFiveStar() { return mFiveStar; }

    private RatingDetails(Builder builder) {
        mOneStar = builder.mOneStar;
        mTwoStar = builder.mTwoStar;
        mThreeStar = builder.mThreeStar;
        mFourStar = builder.mFourStar;
        mFiveStar = builder.mFiveStar;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * For example, rating.newBuilder().fiveStar(rating.getFiveStar() + 1).build() returns a new
     * object with fiveStar raised by one and the other four values unchanged.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mOneStar;
        private int mTwoStar;
        private int mThreeStar;
        private int mFourStar;
        private int mFiveStar;

        public Builder() {}

        public Builder(RatingDetails original) {
            mOneStar = original.mOneStar;
            mTwoStar = original.mTwoStar;
            mThreeStar = original.mThreeStar;
            mFourStar = original.mFourStar;
            mFiveStar = original.mFiveStar;
        }

        @JsonProperty("oneStar") public Builder oneStar(int oneStar) { mOneStar = oneStar; return this; }
        @JsonProperty("twoStar") public Builder twoStar(int twoStar) { mTwoStar = twoStar; return this; }
        @JsonProperty("threeStar") public Builder threeStar(int threeStar) { mThreeStar = threeStar; return this; }
        @JsonProperty("fourStar") public Builder fourStar(int fourStar) { mFourStar = fourStar; return this; }
        @JsonProperty("fiveStar") public Builder fiveStar(int fiveStar) { mFiveStar = fiveStar; return this; }

        public RatingDetails build() { return new RatingDetails(this); }
    }
}
