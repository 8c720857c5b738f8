/*
 * Immutable name and title pair, made only through its Builder, which Jackson also uses to read
 * the JSON members "name" and "title".
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Deserialised by filling a Builder through its annotated setters and then calling build(); absent
 * members stay null.
 */
@JsonDeserialize(builder = FilterSetting.Builder.class)
public class FilterSetting {

    private final String mName;
    private final String mTitle;

    public String getName() { return mName; }
    public String getTitle() { return mTitle; }

    private FilterSetting(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Starts from this setting's values so one field can be changed in a new instance.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mTitle;

        public Builder() {}

        public Builder(FilterSetting original) {
            mName = original.mName;
            mTitle = original.mTitle;
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }

        public FilterSetting build() { return new FilterSetting(this); }
    }
}
