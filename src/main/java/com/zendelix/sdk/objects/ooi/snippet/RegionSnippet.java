/*
 * Region snippet with no fields beyond OoiSnippetBase. Its role is to route visitors through its
 * own apply and to preset OoiType.REGION in Builder. The abstract RegionBaseBuilder keeps the self
 * type generic, so builders extending it chain setters without casts. The concrete Builder is what
 * builder(), newBuilder and Jackson all use.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RegionSnippet.Builder.class)
public class RegionSnippet extends OoiSnippetBase {


    /**
     * The handle overload is chosen from the static type RegionSnippet, so a subclass that needs
     * its own handler must override this method.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected RegionSnippet(RegionBaseBuilder<?, ? extends RegionSnippet> builder) {
        super(builder);
    }

    /**
     * Returns the base-builder type, so callers can chain inherited setters without naming
     * Builder.
     */
    public static RegionBaseBuilder<?, ? extends RegionSnippet> builder() { return new Builder(); }

    @Override
    public RegionBaseBuilder<?, ? extends RegionSnippet> newBuilder() { return new Builder(this); }

    public abstract static class RegionBaseBuilder<T extends RegionBaseBuilder<T, V>, V extends RegionSnippet> extends OoiSnippetBuilder<T, V> {


        protected RegionBaseBuilder() {}

        protected RegionBaseBuilder(RegionSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends RegionBaseBuilder<Builder, RegionSnippet> {

        /**
         * This is the only place the REGION type is set; the copy constructor does not call
         * type(...).
         */
        public Builder() { type(OoiType.REGION); }

        public Builder(RegionSnippet original) { super(original); }

        @Override
        public RegionSnippet build() { return new RegionSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
