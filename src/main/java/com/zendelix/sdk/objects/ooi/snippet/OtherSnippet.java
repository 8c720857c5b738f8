/*
 * Represents any snippet whose type has no dedicated class, and is Jackson's fallback when "type"
 * is missing or unknown. Besides the shared fields it carries an OtherSnippetData payload and a
 * bounding box. Both are set through the nested Builder and copied by reference into new builders
 * by newBuilder().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

@JsonDeserialize(builder = OtherSnippet.Builder.class)
public class OtherSnippet extends OoiSnippetBase {

    private final OtherSnippetData mData;
    private final BoundingBox mBbox;

    public OtherSnippetData getData() { return mData; }
    public BoundingBox getBbox() { return mBbox; }

    /**
     * A builder whose data is an empty object of the given kind.
     */
    public static OtherBaseBuilder<?, ? extends OtherSnippet> builder(OtherSnippetData.Type type) {
        // The Builder presets OTHER, so the result has that type together with data of the
        // requested kind.
        return new Builder().data(OtherSnippetData.empty(type));
    }

    /**
     * No handle overload takes an OtherSnippet, so this resolves to handle(OoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected OtherSnippet(OtherBaseBuilder<?, ? extends OtherSnippet> builder) {
        super(builder);
        mData = builder.mData;
        mBbox = builder.mBbox;
    }

    public static OtherBaseBuilder<?, ? extends OtherSnippet> builder() { return new Builder(); }

    @Override
    public OtherBaseBuilder<?, ? extends OtherSnippet> newBuilder() { return new Builder(this); }

    public abstract static class OtherBaseBuilder<T extends OtherBaseBuilder<T, V>, V extends OtherSnippet> extends OoiSnippetBuilder<T, V> {

        private OtherSnippetData mData;
        private BoundingBox mBbox;

        protected OtherBaseBuilder() {}

        protected OtherBaseBuilder(OtherSnippet original) {
            super(original);
            mData = original.mData;
            mBbox = original.mBbox;
        }

        @JsonProperty("data") public T data(OtherSnippetData data) { mData = data; return self(); }
        @JsonProperty("bbox") public T bbox(BoundingBox bbox) { mBbox = bbox; return self(); }
    }

    public static final class Builder extends OtherBaseBuilder<Builder, OtherSnippet> {

        /**
         * JSON with an unknown type still calls type() with null after this, and the base
         * constructor then turns null back into OTHER.
         */
        public Builder() { type(OoiType.OTHER); }

        public Builder(OtherSnippet original) { super(original); }

        @Override
        public OtherSnippet build() { return new OtherSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
