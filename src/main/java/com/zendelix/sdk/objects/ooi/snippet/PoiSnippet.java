/*
 * Point-of-interest snippet that adds no fields to OoiSnippetBase. It supplies its own visitor
 * dispatch and a builder preset to OoiType.POI. PoiBaseBuilder stays generic so that a derived
 * builder keeps its own type through chained setters, and Builder is the concrete form used by
 * builder() and by Jackson.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PoiSnippet.Builder.class)
public class PoiSnippet extends OoiSnippetBase {


    /**
     * Passing this with its static type PoiSnippet decides which handle overload of the action
     * runs.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected PoiSnippet(PoiBaseBuilder<?, ? extends PoiSnippet> builder) {
        super(builder);
    }

    public static PoiBaseBuilder<?, ? extends PoiSnippet> builder() { return new Builder(); }

    @Override
    public PoiBaseBuilder<?, ? extends PoiSnippet> newBuilder() { return new Builder(this); }

    public abstract static class PoiBaseBuilder<T extends PoiBaseBuilder<T, V>, V extends PoiSnippet> extends OoiSnippetBuilder<T, V> {


        protected PoiBaseBuilder() {}

        protected PoiBaseBuilder(PoiSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends PoiBaseBuilder<Builder, PoiSnippet> {

        /**
         * The type is preset only for new snippets; the copy constructor below leaves it to
         * super(original).
         */
        public Builder() { type(OoiType.POI); }

        public Builder(PoiSnippet original) { super(original); }

        @Override
        public PoiSnippet build() { return new PoiSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
