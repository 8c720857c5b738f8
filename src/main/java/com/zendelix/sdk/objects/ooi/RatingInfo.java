/*
 * Combines a DifficultyLabel with four integer scores named technique, stamina, experience and
 * landscape, read from JSON through the nested Builder. Jackson fills the builder key by key and
 * build hands it to the private constructor, which copies every value into final fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingInfo.Builder.class)
public class RatingInfo {

    /**
     * Null when the JSON lacks difficultyLabel; a present value is converted by Jackson into a
     * DifficultyLabel constant.
     */
    private final DifficultyLabel mDifficultyLabel;
    /**
     * The four scores are stored without range checks and default to 0 when missing, so a score of
     * 0 and an absent one read the same.
     */
    private final int mTechnique;
    private final int mStamina;
    private final int mExperience;
    private final int mLandscape;

    public DifficultyLabel getDifficultyLabel() { return mDifficultyLabel; }
    public int getTechnique() { return mTechnique; }
    public int getStamina() { return mStamina; }
    public int getExperience() { return mExperience; }
    public int getLandscape() { return mLandscape; }

    private RatingInfo(Builder builder) {
        mDifficultyLabel = builder.mDifficultyLabel;
        mTechnique = builder.mTechnique;
        mStamina = builder.mStamina;
        mExperience = builder.mExperience;
        mLandscape = builder.mLandscape;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * For example, info.newBuilder().stamina(3).build() gives a copy with stamina 3 and the same
     * label and other scores.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private DifficultyLabel mDifficultyLabel;
        private int mTechnique;
        private int mStamina;
        private int mExperience;
        private int mLandscape;

        public Builder() {}

        public Builder(RatingInfo original) {
            mDifficultyLabel = original.mDifficultyLabel;
            mTechnique = original.mTechnique;
            mStamina = original.mStamina;
            mExperience = original.mExperience;
            mLandscape = original.mLandscape;
        }

        @JsonProperty("difficultyLabel") public Builder difficultyLabel(DifficultyLabel difficultyLabel) { mDifficultyLabel = difficultyLabel; return this; }
        @JsonProperty("technique") public Builder technique(int technique) { mTechnique = technique; return this; }
        @JsonProperty("stamina") public Builder stamina(int stamina) { mStamina = stamina; return this; }
        @JsonProperty("experience") public Builder experience(int experience) { mExperience = experience; return this; }
        @JsonProperty("landscape") public Builder landscape(int landscape) { mLandscape = landscape; return this; }

        public RatingInfo build() { return new RatingInfo(this); }
    }
}
