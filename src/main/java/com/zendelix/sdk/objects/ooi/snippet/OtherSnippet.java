package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = OtherSnippet.Builder.class)
public class OtherSnippet extends OoiSnippet {

    private final OtherSnippetData mData;

    public OtherSnippetData getData() { return mData; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected OtherSnippet(OtherBaseBuilder<?, ? extends OtherSnippet> builder) {
        super(builder);
        mData = builder.mData;
    }

    public static OtherBaseBuilder<?, ? extends OtherSnippet> builder() { return new Builder(); }

    @Override
    public OtherBaseBuilder<?, ? extends OtherSnippet> newBuilder() { return new Builder(this); }

    public abstract static class OtherBaseBuilder<T extends OtherBaseBuilder<T, V>, V extends OtherSnippet> extends OoiSnippetBuilder<T, V> {

        private OtherSnippetData mData;

        protected OtherBaseBuilder() {}

        protected OtherBaseBuilder(OtherSnippet original) {
            super(original);
            mData = original.mData;
        }

        @JsonProperty("data")
        public T data(OtherSnippetData data) { mData = data; return self(); }
    }

    public static final class Builder extends OtherBaseBuilder<Builder, OtherSnippet> {

        public Builder() { type(OoiType.OTHER); }

        public Builder(OtherSnippet original) { super(original); }

        @Override
        public OtherSnippet build() { return new OtherSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
