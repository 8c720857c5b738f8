/*
 * Defines the event OOI snippet, which adds nothing to OoiSnippetBase. Its Builder sets
 * OoiType.EVENT in the no-arg constructor, so snippets made by builder() or by Jackson start typed
 * as events. newBuilder instead hands the original snippet to the base builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = EventSnippet.Builder.class)
public class EventSnippet extends OoiSnippetBase {


    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected EventSnippet(EventBaseBuilder<?, ? extends EventSnippet> builder) {
        super(builder);
    }

    public static EventBaseBuilder<?, ? extends EventSnippet> builder() { return new Builder(); }

    @Override
    public EventBaseBuilder<?, ? extends EventSnippet> newBuilder() { return new Builder(this); }

    /**
     * Generic over its own subtype T and the product V, so subclasses can extend the builder while
     * their fluent setters stay typed to themselves.
     */
    public abstract static class EventBaseBuilder<T extends EventBaseBuilder<T, V>, V extends EventSnippet> extends OoiSnippetBuilder<T, V> {


        protected EventBaseBuilder() {}

        protected EventBaseBuilder(EventSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends EventBaseBuilder<Builder, EventSnippet> {

        public Builder() { type(OoiType.EVENT); }

        public Builder(EventSnippet original) { super(original); }

        @Override
        public EventSnippet build() { return new EventSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
