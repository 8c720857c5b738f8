/*
 * Defines the document OOI snippet, which has no fields of its own. Builder presets
 * OoiType.DOCUMENT, and build() passes the builder to the protected constructor. apply hands the
 * snippet to an OoiSnippetAction under its own static type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = DocumentSnippet.Builder.class)
public class DocumentSnippet extends OoiSnippetBase {


    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected DocumentSnippet(DocumentBaseBuilder<?, ? extends DocumentSnippet> builder) {
        super(builder);
    }

    public static DocumentBaseBuilder<?, ? extends DocumentSnippet> builder() { return new Builder(); }

    /**
     * Seeds a Builder from this snippet through the base builder's copy constructor, so a changed
     * copy can be built.
     */
    @Override
    public DocumentBaseBuilder<?, ? extends DocumentSnippet> newBuilder() { return new Builder(this); }

    public abstract static class DocumentBaseBuilder<T extends DocumentBaseBuilder<T, V>, V extends DocumentSnippet> extends OoiSnippetBuilder<T, V> {


        protected DocumentBaseBuilder() {}

        protected DocumentBaseBuilder(DocumentSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends DocumentBaseBuilder<Builder, DocumentSnippet> {

        public Builder() { type(OoiType.DOCUMENT); }

        public Builder(DocumentSnippet original) { super(original); }

        @Override
        public DocumentSnippet build() { return new DocumentSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
