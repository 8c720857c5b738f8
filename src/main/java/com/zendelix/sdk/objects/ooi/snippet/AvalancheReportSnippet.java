/*
 * Defines the avalanche-report OOI snippet, which has no fields beyond OoiSnippetBase. Builder's
 * no-arg constructor, which Jackson also uses, presets OoiType.AVALANCHE_REPORT before any
 * property is set.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = AvalancheReportSnippet.Builder.class)
public class AvalancheReportSnippet extends OoiSnippetBase {


    /**
     * Java chooses overloads at compile time, so this call must be written in this class for
     * handle to receive an AvalancheReportSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected AvalancheReportSnippet(AvalancheReportBaseBuilder<?, ? extends AvalancheReportSnippet> builder) {
        super(builder);
    }

    public static AvalancheReportBaseBuilder<?, ? extends AvalancheReportSnippet> builder() { return new Builder(); }

    @Override
    public AvalancheReportBaseBuilder<?, ? extends AvalancheReportSnippet> newBuilder() { return new Builder(this); }

    public abstract static class AvalancheReportBaseBuilder<T extends AvalancheReportBaseBuilder<T, V>, V extends AvalancheReportSnippet> extends OoiSnippetBuilder<T, V> {


        protected AvalancheReportBaseBuilder() {}

        protected AvalancheReportBaseBuilder(AvalancheReportSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends AvalancheReportBaseBuilder<Builder, AvalancheReportSnippet> {

        public Builder() { type(OoiType.AVALANCHE_REPORT); }

        /**
         * Unlike the no-arg constructor, this one does not call type(). It leaves all copying to
         * the base builder, which receives original.
         */
        public Builder(AvalancheReportSnippet original) { super(original); }

        @Override
        public AvalancheReportSnippet build() { return new AvalancheReportSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
