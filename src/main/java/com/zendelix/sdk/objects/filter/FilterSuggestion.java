/*
 * Immutable suggestion with a title, an active flag and a list of Parameter objects; Jackson reads
 * it through the Builder, and the constructor makes sure the parameter list is never null.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = FilterSuggestion.Builder.class)
public class FilterSuggestion {

    private final String mTitle;
    private final boolean mIsActive;
    private final List<Parameter> mParameters;

    public String getTitle() { return mTitle; }
    /**
     * Without this name, Jackson would write the is-getter as "active", which the builder's
     * "isActive" setter would not read back.
     */
    @JsonProperty("isActive")
    public boolean isActive() { return mIsActive; }
    public List<Parameter> getParameters() { return mParameters; }

    private FilterSuggestion(Builder builder) {
        mTitle = builder.mTitle;
        mIsActive = builder.mIsActive;
        // A null list, for example when the JSON has no "parameters" member, becomes an empty
        // list, so getParameters() never returns null; a given list goes through
        // CollectionUtils.safeCopy.
        mParameters = builder.mParameters != null ? CollectionUtils.safeCopy(builder.mParameters) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        /**
         * A primitive, so a suggestion whose JSON lacks "isActive" is built as inactive (false).
         */
        private boolean mIsActive;
        private List<Parameter> mParameters;

        public Builder() {}

        public Builder(FilterSuggestion original) {
            mTitle = original.mTitle;
            mIsActive = original.mIsActive;
            // The list goes through CollectionUtils.safeCopy here as well as in the constructor,
            // so the builder does not hand the original's field on as it is.
            mParameters = CollectionUtils.safeCopy(original.mParameters);
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("isActive") public Builder isActive(boolean isActive) { mIsActive = isActive; return this; }
        @JsonProperty("parameters") public Builder parameters(List<Parameter> parameters) { mParameters = parameters; return this; }

        public FilterSuggestion build() { return new FilterSuggestion(this); }
    }
}
