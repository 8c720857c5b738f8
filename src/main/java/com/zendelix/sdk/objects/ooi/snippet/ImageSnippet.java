/*
 * Represents an image OOI snippet with optional VideoInfo and a set of Relation flags such as
 * IS_PRIMARY or IS_GALLERY. Jackson fills ImageBaseBuilder from the "videoInfo" and "relations"
 * keys, and code can also add flags one at a time with addRelation. build() moves both values into
 * the snippet. hasRelation answers membership questions without the caller having to handle a null
 * set.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import java.util.LinkedHashSet;
import java.util.Set;

@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends OoiSnippetBase {

    private final VideoInfo mVideoInfo;
    private final Set<ImageSnippet.Relation> mRelations;

    public VideoInfo getVideoInfo() { return mVideoInfo; }
    public Set<ImageSnippet.Relation> getRelations() { return mRelations; }

    /**
     * Returns false when no relations were set. For example, a snippet built without any relation
     * gives false for IS_PRIMARY.
     */
    public boolean hasRelation(Relation relation) { return mRelations != null && mRelations.contains(relation); }

    public enum Relation {
        @JsonProperty("isPrimary") IS_PRIMARY,
        @JsonProperty("isGallery") IS_GALLERY,
        @JsonProperty("isBackground") IS_BACKGROUND
    }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected ImageSnippet(ImageBaseBuilder<?, ? extends ImageSnippet> builder) {
        super(builder);
        mVideoInfo = builder.mVideoInfo;
        // Takes the builder's set reference as it is; the set is not copied here.
        mRelations = builder.mRelations;
    }

    public static ImageBaseBuilder<?, ? extends ImageSnippet> builder() { return new Builder(); }

    @Override
    public ImageBaseBuilder<?, ? extends ImageSnippet> newBuilder() { return new Builder(this); }

    public abstract static class ImageBaseBuilder<T extends ImageBaseBuilder<T, V>, V extends ImageSnippet> extends OoiSnippetBuilder<T, V> {

        private VideoInfo mVideoInfo;
        private Set<ImageSnippet.Relation> mRelations;

        protected ImageBaseBuilder() {}

        protected ImageBaseBuilder(ImageSnippet original) {
            super(original);
            mVideoInfo = original.mVideoInfo;
            mRelations = original.mRelations;
        }

        @JsonProperty("videoInfo") public T videoInfo(VideoInfo videoInfo) { mVideoInfo = videoInfo; return self(); }
        @JsonProperty("relations") public T relations(Set<ImageSnippet.Relation> relations) { mRelations = relations; return self(); }

        public T addRelation(Relation relation) {
            // Copies into a new LinkedHashSet before adding, so a set passed to relations(), or
            // shared with the snippet that newBuilder came from, is not changed. Insertion order
            // is kept, and adding a flag that is already present leaves the contents as they were.
            mRelations = mRelations != null ? new LinkedHashSet<>(mRelations) : new LinkedHashSet<Relation>();
            mRelations.add(relation);
            return self();
        }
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
