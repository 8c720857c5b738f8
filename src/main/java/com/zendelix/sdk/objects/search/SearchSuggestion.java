/*
 * Suggestion subtype for a plain search term that adds no fields of its own; it is the one type
 * Suggestion.isValid() accepts without a point.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SearchSuggestion.Builder.class)
public class SearchSuggestion extends Suggestion {


    @Override
    public void apply(ISuggestionAction action) { action.handle(this); }

    private SearchSuggestion(Builder builder) {
        super(builder);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, SearchSuggestion> {


        /**
         * Presets SEARCH, so a hand-built term passes isValid() with only a title set.
         */
        public Builder() { super(Type.SEARCH); }

        public Builder(SearchSuggestion original) {
            super(original);
        }


        @Override
        public SearchSuggestion build() { return new SearchSuggestion(this); }

        @Override
        protected Builder self() { return this; }
    }
}
