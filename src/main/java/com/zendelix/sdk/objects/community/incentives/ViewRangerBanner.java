/*
 * Immutable banner data, a title and a button URL, made only through its Builder, which Jackson
 * also uses to read the JSON members "title" and "buttonUrl".
 */
package com.zendelix.sdk.objects.community.incentives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson makes a Builder, calls the annotated setters for the members present, then build(); a
 * member missing from the JSON stays null.
 */
@JsonDeserialize(builder = ViewRangerBanner.Builder.class)
public class ViewRangerBanner {

    private final String mTitle;
    private final String mButtonUrl;

    public String getTitle() { return mTitle; }
    public String getButtonUrl() { return mButtonUrl; }

    private ViewRangerBanner(Builder builder) {
        mTitle = builder.mTitle;
        mButtonUrl = builder.mButtonUrl;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * A builder prefilled from this banner, so a changed copy can be made while this instance
     * stays as it is.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        private String mButtonUrl;

        public Builder() {}

        public Builder(ViewRangerBanner original) {
            mTitle = original.mTitle;
            mButtonUrl = original.mButtonUrl;
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("buttonUrl") public Builder buttonUrl(String buttonUrl) { mButtonUrl = buttonUrl; return this; }

        public ViewRangerBanner build() { return new ViewRangerBanner(this); }
    }
}
