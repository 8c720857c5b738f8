/*
 * Defines the facility OOI snippet, which has only the shared snippet fields. Builder presets
 * OoiType.FACILITY in its no-arg constructor, which Jackson calls when reading JSON, and build()
 * creates the snippet from that builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = FacilitySnippet.Builder.class)
public class FacilitySnippet extends OoiSnippetBase {


    /**
     * Declared here so the call passes a FacilitySnippet, which lets Java pick the handle overload
     * for that class at compile time.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected FacilitySnippet(FacilityBaseBuilder<?, ? extends FacilitySnippet> builder) {
        super(builder);
    }

    public static FacilityBaseBuilder<?, ? extends FacilitySnippet> builder() { return new Builder(); }

    @Override
    public FacilityBaseBuilder<?, ? extends FacilitySnippet> newBuilder() { return new Builder(this); }

    public abstract static class FacilityBaseBuilder<T extends FacilityBaseBuilder<T, V>, V extends FacilitySnippet> extends OoiSnippetBuilder<T, V> {


        protected FacilityBaseBuilder() {}

        protected FacilityBaseBuilder(FacilitySnippet original) {
            super(original);
        }

    }

    public static final class Builder extends FacilityBaseBuilder<Builder, FacilitySnippet> {

        public Builder() { type(OoiType.FACILITY); }

        /**
         * Does not call type(); it passes original to the base builder.
         */
        public Builder(FacilitySnippet original) { super(original); }

        @Override
        public FacilitySnippet build() { return new FacilitySnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
