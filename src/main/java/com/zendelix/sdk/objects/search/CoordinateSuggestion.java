/*
 * Suggestion subtype for coordinate results that adds a subtitle to the shared type, title and
 * point. Suggestion's subtype table routes "coordinate" here, Jackson fills this Builder, and
 * build() passes it up through the base constructor.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion extends Suggestion {

    private final String mSubtitle;

    public String getSubtitle() { return mSubtitle; }

    /**
     * Overridden in each subtype so the compiler binds handle(CoordinateSuggestion) rather than
     * another overload.
     */
    @Override
    public void apply(ISuggestionAction action) { action.handle(this); }

    private CoordinateSuggestion(Builder builder) {
        super(builder);
        mSubtitle = builder.mSubtitle;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, CoordinateSuggestion> {

        private String mSubtitle;

        /**
         * Presets COORDINATE so builders made in code carry a type; during deserialization the
         * visible "type" property goes to type() and overwrites it.
         */
        public Builder() { super(Type.COORDINATE); }

        public Builder(CoordinateSuggestion original) {
            super(original);
            mSubtitle = original.mSubtitle;
        }

        @JsonProperty("subtitle") public Builder subtitle(String subtitle) { mSubtitle = subtitle; return this; }

        @Override
        public CoordinateSuggestion build() { return new CoordinateSuggestion(this); }

        @Override
        protected Builder self() { return this; }
    }
}
