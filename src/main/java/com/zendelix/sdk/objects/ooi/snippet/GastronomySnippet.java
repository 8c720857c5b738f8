/*
 * Defines the gastronomy OOI snippet, which adds no fields to OoiSnippetBase. Values pass from
 * GastronomyBaseBuilder into the protected constructor on build(), and the concrete Builder sets
 * the starting type to OoiType.GASTRONOMY.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = GastronomySnippet.Builder.class)
public class GastronomySnippet extends OoiSnippetBase {


    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    /**
     * Accepts any builder in the GastronomyBaseBuilder family, so a subclass's builder can
     * construct it too.
     */
    protected GastronomySnippet(GastronomyBaseBuilder<?, ? extends GastronomySnippet> builder) {
        super(builder);
    }

    public static GastronomyBaseBuilder<?, ? extends GastronomySnippet> builder() { return new Builder(); }

    @Override
    public GastronomyBaseBuilder<?, ? extends GastronomySnippet> newBuilder() { return new Builder(this); }

    public abstract static class GastronomyBaseBuilder<T extends GastronomyBaseBuilder<T, V>, V extends GastronomySnippet> extends OoiSnippetBuilder<T, V> {


        protected GastronomyBaseBuilder() {}

        protected GastronomyBaseBuilder(GastronomySnippet original) {
            super(original);
        }

    }

    public static final class Builder extends GastronomyBaseBuilder<Builder, GastronomySnippet> {

        /**
         * Runs before Jackson applies any JSON keys, because Jackson creates the builder with this
         * constructor.
         */
        public Builder() { type(OoiType.GASTRONOMY); }

        public Builder(GastronomySnippet original) { super(original); }

        @Override
        public GastronomySnippet build() { return new GastronomySnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
