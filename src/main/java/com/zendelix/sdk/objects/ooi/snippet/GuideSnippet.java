/*
 * Represents a guide OOI snippet that adds a GuideCategory to the shared fields. The category
 * comes from the "guideCategory" key or setter into GuideBaseBuilder and moves into the snippet in
 * the protected constructor. It moves back through the copy constructor when newBuilder is called.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.GuideCategory;

@JsonDeserialize(builder = GuideSnippet.Builder.class)
public class GuideSnippet extends OoiSnippetBase {

    /**
     * Null when no category was set; the snippet does not check it.
     */
    private final GuideCategory mGuideCategory;

    public GuideCategory getGuideCategory() { return mGuideCategory; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected GuideSnippet(GuideBaseBuilder<?, ? extends GuideSnippet> builder) {
        super(builder);
        mGuideCategory = builder.mGuideCategory;
    }

    public static GuideBaseBuilder<?, ? extends GuideSnippet> builder() { return new Builder(); }

    @Override
    public GuideBaseBuilder<?, ? extends GuideSnippet> newBuilder() { return new Builder(this); }

    public abstract static class GuideBaseBuilder<T extends GuideBaseBuilder<T, V>, V extends GuideSnippet> extends OoiSnippetBuilder<T, V> {

        private GuideCategory mGuideCategory;

        protected GuideBaseBuilder() {}

        protected GuideBaseBuilder(GuideSnippet original) {
            super(original);
            mGuideCategory = original.mGuideCategory;
        }

        /**
         * Returns self() rather than this, so chained calls keep the concrete builder's type.
         */
        @JsonProperty("guideCategory") public T guideCategory(GuideCategory guideCategory) { mGuideCategory = guideCategory; return self(); }
    }

    public static final class Builder extends GuideBaseBuilder<Builder, GuideSnippet> {

        /**
         * Presets OoiType.GUIDE for builders made by builder() and by Jackson.
         */
        public Builder() { type(OoiType.GUIDE); }

        public Builder(GuideSnippet original) { super(original); }

        @Override
        public GuideSnippet build() { return new GuideSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
