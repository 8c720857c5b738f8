package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

@JsonDeserialize(builder = WinterInfo.Builder.class)
public class WinterInfo {

    private final List<SkiingTechnique> mCrossCountrySkiingTechniques;
    private final String mLastGrooming;

    public List<SkiingTechnique> getCrossCountrySkiingTechniques() { return mCrossCountrySkiingTechniques; }
    public String getLastGrooming() { return mLastGrooming; }

    private WinterInfo(Builder builder) {
        mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(builder.mCrossCountrySkiingTechniques);
        mLastGrooming = builder.mLastGrooming;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private List<SkiingTechnique> mCrossCountrySkiingTechniques;
        private String mLastGrooming;

        public Builder() {}

        public Builder(WinterInfo original) {
            mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(original.mCrossCountrySkiingTechniques);
            mLastGrooming = original.mLastGrooming;
        }


        @JsonProperty("crossCountrySkiingTechniques")
        public Builder crossCountrySkiingTechniques(List<SkiingTechnique> crossCountrySkiingTechniques) { mCrossCountrySkiingTechniques = crossCountrySkiingTechniques; return this; }

        @JsonProperty("lastGrooming")
        public Builder lastGrooming(String lastGrooming) { mLastGrooming = lastGrooming; return this; }

        public WinterInfo build() { return new WinterInfo(this); }
    }
}
