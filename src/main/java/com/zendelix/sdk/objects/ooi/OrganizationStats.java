/*
 * Holds two counts about an organization (published tours and active authors) as primitive ints,
 * which Jackson reads through the nested Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = OrganizationStats.Builder.class)
public class OrganizationStats {

    /**
     * Primitive ints, so a missing key reads as 0 and cannot be told apart from a real count of 0.
     */
    private final int mPublishedToursCount;
    private final int mActiveAuthorsCount;

    public int getPublishedToursCount() { return mPublishedToursCount; }
    public int getActiveAuthorsCount() { return mActiveAuthorsCount; }

    private OrganizationStats(Builder builder) {
        mPublishedToursCount = builder.mPublishedToursCount;
        mActiveAuthorsCount = builder.mActiveAuthorsCount;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mPublishedToursCount;
        private int mActiveAuthorsCount;

        public Builder() {}

        /**
         * Copies both counts, so newBuilder() can adjust one, such as the tour count, while the
         * original stays unchanged.
         */
        public Builder(OrganizationStats original) {
            mPublishedToursCount = original.mPublishedToursCount;
            mActiveAuthorsCount = original.mActiveAuthorsCount;
        }

        /**
         * No check keeps either count non-negative; the value from the JSON is stored as given.
         */
        @JsonProperty("publishedToursCount") public Builder publishedToursCount(int publishedToursCount) { mPublishedToursCount = publishedToursCount; return this; }
        @JsonProperty("activeAuthorsCount") public Builder activeAuthorsCount(int activeAuthorsCount) { mActiveAuthorsCount = activeAuthorsCount; return this; }

        public OrganizationStats build() { return new OrganizationStats(this); }
    }
}
