/*
 * Holds the short form of a knowledge page: the shared snippet fields plus a teaser title and a
 * page-link flag. Jackson builds it through the nested Builder. The Builder's no-argument
 * constructor presets the type, then Jackson calls the annotated setters and build(). newBuilder()
 * starts a Builder seeded from an existing instance, so a changed copy is made by editing that
 * builder and building again; the instance itself never changes.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = KnowledgePageSnippet.Builder.class)
public class KnowledgePageSnippet extends OoiSnippetBase {

    private final String mTeaserTitle;
    private final boolean mProvidesPageLink;

    public String getTeaserTitle() { return mTeaserTitle; }
    /**
     * The annotation makes Jackson write this method as the "providesPageLink" property, since its
     * name is not getter-shaped. A property missing when reading leaves the flag false.
     */
    @JsonProperty("providesPageLink")
    public boolean providesPageLink() { return mProvidesPageLink; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected KnowledgePageSnippet(KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder) {
        super(builder);
        mTeaserTitle = builder.mTeaserTitle;
        mProvidesPageLink = builder.mProvidesPageLink;
    }

    public static KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder() { return new Builder(); }

    @Override
    public KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> newBuilder() { return new Builder(this); }

    /**
     * Self-typed so that the shared setters return the concrete builder type, and so that a
     * subclass of this snippet can extend this builder.
     */
    public abstract static class KnowledgePageBaseBuilder<T extends KnowledgePageBaseBuilder<T, V>, V extends KnowledgePageSnippet> extends OoiSnippetBuilder<T, V> {

        private String mTeaserTitle;
        private boolean mProvidesPageLink;

        protected KnowledgePageBaseBuilder() {}

        protected KnowledgePageBaseBuilder(KnowledgePageSnippet original) {
            super(original);
            mTeaserTitle = original.mTeaserTitle;
            mProvidesPageLink = original.mProvidesPageLink;
        }

        @JsonProperty("teaserTitle") public T teaserTitle(String teaserTitle) { mTeaserTitle = teaserTitle; return self(); }
        @JsonProperty("providesPageLink") public T providesPageLink(boolean providesPageLink) { mProvidesPageLink = providesPageLink; return self(); }
    }

    public static final class Builder extends KnowledgePageBaseBuilder<Builder, KnowledgePageSnippet> {

        public Builder() { type(OoiType.KNOWLEDGE_PAGE); }

        public Builder(KnowledgePageSnippet original) { super(original); }

        @Override
        public KnowledgePageSnippet build() { return new KnowledgePageSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
