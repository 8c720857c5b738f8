/*
 * Models the short form of a landing page, which adds no fields to the shared snippet data. Its
 * classes exist so that JSON typed "landingPage" gets its own class, builder and visitor overload.
 * Jackson reads it through the nested Builder, which presets the type before the JSON setters run.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LandingPageSnippet.Builder.class)
public class LandingPageSnippet extends OoiSnippetBase {


    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected LandingPageSnippet(LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder) {
        super(builder);
    }

    public static LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder() { return new Builder(); }

    @Override
    public LandingPageBaseBuilder<?, ? extends LandingPageSnippet> newBuilder() { return new Builder(this); }

    public abstract static class LandingPageBaseBuilder<T extends LandingPageBaseBuilder<T, V>, V extends LandingPageSnippet> extends OoiSnippetBuilder<T, V> {


        protected LandingPageBaseBuilder() {}

        protected LandingPageBaseBuilder(LandingPageSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends LandingPageBaseBuilder<Builder, LandingPageSnippet> {

        /**
         * A builder made from an existing snippet skips this preset and keeps the original's type.
         */
        public Builder() { type(OoiType.LANDING_PAGE); }

        public Builder(LandingPageSnippet original) { super(original); }

        @Override
        public LandingPageSnippet build() { return new LandingPageSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
