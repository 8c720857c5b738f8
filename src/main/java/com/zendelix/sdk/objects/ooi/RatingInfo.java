package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingInfo.Builder.class)
public class RatingInfo {

    private final int mDifficulty;
    private final int mTechnique;
    private final int mStamina;
    private final int mExperience;
    private final int mLandscape;

    public int getDifficulty() { return mDifficulty; }
    public int getTechnique() { return mTechnique; }
    public int getStamina() { return mStamina; }
    public int getExperience() { return mExperience; }
    public int getLandscape() { return mLandscape; }

    private RatingInfo(Builder builder) {
        mDifficulty = builder.mDifficulty;
        mTechnique = builder.mTechnique;
        mStamina = builder.mStamina;
        mExperience = builder.mExperience;
        mLandscape = builder.mLandscape;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mDifficulty;
        private int mTechnique;
        private int mStamina;
        private int mExperience;
        private int mLandscape;

        public Builder() {}

        public Builder(RatingInfo original) {
            mDifficulty = original.mDifficulty;
            mTechnique = original.mTechnique;
            mStamina = original.mStamina;
            mExperience = original.mExperience;
            mLandscape = original.mLandscape;
        }


        @JsonProperty("difficulty")
        public Builder difficulty(int difficulty) { mDifficulty = difficulty; return this; }

        @JsonProperty("technique")
        public Builder technique(int technique) { mTechnique = technique; return this; }

        @JsonProperty("stamina")
        public Builder stamina(int stamina) { mStamina = stamina; return this; }

        @JsonProperty("experience")
        public Builder experience(int experience) { mExperience = experience; return this; }

        @JsonProperty("landscape")
        public Builder landscape(int landscape) { mLandscape = landscape; return this; }

        public RatingInfo build() { return new RatingInfo(this); }
    }
}
