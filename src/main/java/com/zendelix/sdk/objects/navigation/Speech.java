/*
 * Holds three texts tied to a crossing: one for before reaching it, one at it and one after
 * passing it. Each is an independent optional String, set through Builder, which Jackson uses for
 * the matching JSON keys.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Speech.Builder.class)
public class Speech {

    private final String mBeforeCrossing;
    private final String mAtCrossing;
    private final String mAfterCrossing;

    public String getBeforeCrossing() { return mBeforeCrossing; }
    public String getAtCrossing() { return mAtCrossing; }
    public String getAfterCrossing() { return mAfterCrossing; }

    /**
     * No text is required; any of the three may be null, so callers must check each one before
     * using it.
     */
    private Speech(Builder builder) {
        mBeforeCrossing = builder.mBeforeCrossing;
        mAtCrossing = builder.mAtCrossing;
        mAfterCrossing = builder.mAfterCrossing;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mBeforeCrossing;
        private String mAtCrossing;
        private String mAfterCrossing;

        public Builder() {}

        /**
         * newBuilder starts from all three texts, so changing one of them keeps the other two.
         */
        public Builder(Speech original) {
            mBeforeCrossing = original.mBeforeCrossing;
            mAtCrossing = original.mAtCrossing;
            mAfterCrossing = original.mAfterCrossing;
        }

        @JsonProperty("beforeCrossing") public Builder beforeCrossing(String beforeCrossing) { mBeforeCrossing = beforeCrossing; return this; }
        @JsonProperty("atCrossing") public Builder atCrossing(String atCrossing) { mAtCrossing = atCrossing; return this; }
        @JsonProperty("afterCrossing") public Builder afterCrossing(String afterCrossing) { mAfterCrossing = afterCrossing; return this; }

        public Speech build() { return new Speech(this); }
    }
}
