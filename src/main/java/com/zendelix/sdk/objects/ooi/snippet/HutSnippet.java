/*
 * Defines the hut OOI snippet, which carries only OoiSnippetBase fields. Builder presets
 * OoiType.HUT, and build() hands the builder to the protected constructor. apply sends the snippet
 * to an OoiSnippetAction as a HutSnippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = HutSnippet.Builder.class)
public class HutSnippet extends OoiSnippetBase {


    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected HutSnippet(HutBaseBuilder<?, ? extends HutSnippet> builder) {
        super(builder);
    }

    public static HutBaseBuilder<?, ? extends HutSnippet> builder() { return new Builder(); }

    /**
     * Passes this to Builder's copy constructor, which sets no type of its own and leaves the
     * copying to the base builder.
     */
    @Override
    public HutBaseBuilder<?, ? extends HutSnippet> newBuilder() { return new Builder(this); }

    public abstract static class HutBaseBuilder<T extends HutBaseBuilder<T, V>, V extends HutSnippet> extends OoiSnippetBuilder<T, V> {


        protected HutBaseBuilder() {}

        protected HutBaseBuilder(HutSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends HutBaseBuilder<Builder, HutSnippet> {

        public Builder() { type(OoiType.HUT); }

        public Builder(HutSnippet original) { super(original); }

        @Override
        public HutSnippet build() { return new HutSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
