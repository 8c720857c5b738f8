/*
 * Defines the custom-page OOI snippet, which carries only the shared OoiSnippetBase fields.
 * Construction runs through CustomPageBaseBuilder. The concrete Builder presets
 * OoiType.CUSTOM_PAGE and is also the class Jackson instantiates.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CustomPageSnippet.Builder.class)
public class CustomPageSnippet extends OoiSnippetBase {


    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected CustomPageSnippet(CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder) {
        super(builder);
    }

    /**
     * Declared as the wildcard base-builder type, while the object returned is the concrete
     * Builder, whose self() keeps chained setters typed.
     */
    public static CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder() { return new Builder(); }

    @Override
    public CustomPageBaseBuilder<?, ? extends CustomPageSnippet> newBuilder() { return new Builder(this); }

    public abstract static class CustomPageBaseBuilder<T extends CustomPageBaseBuilder<T, V>, V extends CustomPageSnippet> extends OoiSnippetBuilder<T, V> {


        protected CustomPageBaseBuilder() {}

        protected CustomPageBaseBuilder(CustomPageSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPageSnippet> {

        public Builder() { type(OoiType.CUSTOM_PAGE); }

        public Builder(CustomPageSnippet original) { super(original); }

        @Override
        public CustomPageSnippet build() { return new CustomPageSnippet(this); }

        /**
         * Lets setters declared in the generic base builder return this concrete Builder without a
         * cast.
         */
        @Override
        protected Builder self() { return this; }
    }
}
