package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends OoiSnippet {

    private final String mVideoInfo;

    public String getVideoInfo() { return mVideoInfo; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected ImageSnippet(ImageBaseBuilder<?, ? extends ImageSnippet> builder) {
        super(builder);
        mVideoInfo = builder.mVideoInfo;
    }

    public static ImageBaseBuilder<?, ? extends ImageSnippet> builder() { return new Builder(); }

    @Override
    public ImageBaseBuilder<?, ? extends ImageSnippet> newBuilder() { return new Builder(this); }

    public abstract static class ImageBaseBuilder<T extends ImageBaseBuilder<T, V>, V extends ImageSnippet> extends OoiSnippetBuilder<T, V> {

        private String mVideoInfo;

        protected ImageBaseBuilder() {}

        protected ImageBaseBuilder(ImageSnippet original) {
            super(original);
            mVideoInfo = original.mVideoInfo;
        }

        @JsonProperty("videoInfo")
        public T videoInfo(String videoInfo) { mVideoInfo = videoInfo; return self(); }
    }

    public static final class Builder extends ImageBaseBuilder<Builder, ImageSnippet> {

        public Builder() { type(OoiType.IMAGE); }

        public Builder(ImageSnippet original) { super(original); }

        @Override
        public ImageSnippet build() { return new ImageSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
