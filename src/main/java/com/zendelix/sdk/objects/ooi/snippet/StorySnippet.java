/*
 * Story snippet that adds no fields to OoiSnippetBase. It carries its own visitor dispatch and a
 * builder that presets OoiType.STORY. The generic StoryBaseBuilder keeps chained setters typed for
 * any builder that extends it, and the final Builder is the one used by builder(), newBuilder and
 * Jackson.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = StorySnippet.Builder.class)
public class StorySnippet extends OoiSnippetBase {


    /**
     * Calling handle with this, whose static type is StorySnippet, selects the story-specific
     * overload of the action.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected StorySnippet(StoryBaseBuilder<?, ? extends StorySnippet> builder) {
        super(builder);
    }

    /**
     * The return type is the base builder, so callers chain inherited setters without depending on
     * the concrete Builder class.
     */
    public static StoryBaseBuilder<?, ? extends StorySnippet> builder() { return new Builder(); }

    @Override
    public StoryBaseBuilder<?, ? extends StorySnippet> newBuilder() { return new Builder(this); }

    public abstract static class StoryBaseBuilder<T extends StoryBaseBuilder<T, V>, V extends StorySnippet> extends OoiSnippetBuilder<T, V> {


        protected StoryBaseBuilder() {}

        protected StoryBaseBuilder(StorySnippet original) {
            super(original);
        }

    }

    public static final class Builder extends StoryBaseBuilder<Builder, StorySnippet> {

        /**
         * The type is set only here, for new snippets; the copy constructor relies on
         * super(original).
         */
        public Builder() { type(OoiType.STORY); }

        public Builder(StorySnippet original) { super(original); }

        @Override
        public StorySnippet build() { return new StorySnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
