/*
 * Wraps a single stars integer, read from JSON through the nested Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = StarCategory.Builder.class)
public class StarCategory {

    private final int mStars;

    /**
     * The annotation is needed because the accessor is named stars() rather than getStars(), which
     * Jackson would not detect as a property on its own; with it, serialization writes the value
     * under the key stars.
     */
    @JsonProperty("stars")
    public int stars() { return mStars; }

    private StarCategory(Builder builder) {
        mStars = builder.mStars;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mStars;

        public Builder() {}

        public Builder(StarCategory original) {
            mStars = original.mStars;
        }

        @JsonProperty("stars") public Builder stars(int stars) { mStars = stars; return this; }

        public StarCategory build() { return new StarCategory(this); }
    }
}
