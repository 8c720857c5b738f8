/*
 * Holds winter details: a set of cross-country skiing techniques and the last grooming value,
 * which is kept as a plain string and not parsed. Jackson builds it from the
 * "crossCountrySkiingTechniques" and "lastGrooming" keys through Builder and build().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Set;

@JsonDeserialize(builder = WinterInfo.Builder.class)
public class WinterInfo {

    /**
     * Taken by reference from the builder, so the getter returns the very set that was passed in.
     * It is null when the JSON had no such key.
     */
    private final Set<SkiingTechnique> mCrossCountrySkiingTechniques;
    private final String mLastGrooming;

    public Set<SkiingTechnique> getCrossCountrySkiingTechniques() { return mCrossCountrySkiingTechniques; }
    public String getLastGrooming() { return mLastGrooming; }

    private WinterInfo(Builder builder) {
        mCrossCountrySkiingTechniques = builder.mCrossCountrySkiingTechniques;
        mLastGrooming = builder.mLastGrooming;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Set<SkiingTechnique> mCrossCountrySkiingTechniques;
        private String mLastGrooming;

        public Builder() {}

        /**
         * The copy shares original's set instance instead of creating a new one.
         */
        public Builder(WinterInfo original) {
            mCrossCountrySkiingTechniques = original.mCrossCountrySkiingTechniques;
            mLastGrooming = original.mLastGrooming;
        }

        @JsonProperty("crossCountrySkiingTechniques") public Builder crossCountrySkiingTechniques(Set<SkiingTechnique> crossCountrySkiingTechniques) { mCrossCountrySkiingTechniques = crossCountrySkiingTechniques; return this; }
        @JsonProperty("lastGrooming") public Builder lastGrooming(String lastGrooming) { mLastGrooming = lastGrooming; return this; }

        public WinterInfo build() { return new WinterInfo(this); }
    }
}
