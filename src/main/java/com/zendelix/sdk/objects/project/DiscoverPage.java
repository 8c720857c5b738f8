/*
 * Immutable description of a discover page: a title, texts, a logo, a primary image reference,
 * featured and basic content lists, and images. Jackson reads it through the Builder's
 * @JsonProperty setters and build(). It writes it through the getters, whose bean names (title,
 * texts, logo, primaryImage, featured, basic, images) match the builder keys, so written output
 * reads back in. newBuilder() seeds a builder from an existing page so a changed copy can be
 * built.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.List;

import static com.zendelix.sdk.utils.CollectionUtils.safeCopy;

@JsonDeserialize(builder = DiscoverPage.Builder.class)
public class DiscoverPage
{

    private final String mTitle;

    private final Texts mTexts;

    private final Icon mLogo;

    private final IdObject mPrimaryImage;

    private final List<IdObject> mFeatured;

    private final List<PageContent> mBasic;

    private final List<Image> mImages;

    public Texts getTexts()
    {
        return mTexts;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public IdObject getPrimaryImage()
    {
        return mPrimaryImage;
    }

    public List<IdObject> getFeatured()
    {
        return mFeatured;
    }

    public Icon getLogo()
    {
        return mLogo;
    }

    public List<PageContent> getBasic()
    {
        return mBasic;
    }

    public List<Image> getImages()
    {
        return mImages;
    }

    private DiscoverPage(Builder builder)
    {
        mTitle = builder.mTitle;
        mTexts = builder.mTexts;
        mLogo = builder.mLogo;
        mPrimaryImage = builder.mPrimaryImage;

        // The three lists pass through safeCopy both here and in Builder(DiscoverPage), while the
        // single-valued fields are shared by reference.
        mFeatured = safeCopy(builder.mFeatured);
        mBasic = safeCopy(builder.mBasic);
        mImages = safeCopy(builder.mImages);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static final class Builder
    {

        private String mTitle;

        private Texts mTexts;

        private Icon mLogo;

        private IdObject mPrimaryImage;

        private List<IdObject> mFeatured;

        private List<PageContent> mBasic;

        private List<Image> mImages;

        /**
         * Starts with every field null and applies no defaults, so any value left unset is still
         * null after build().
         */
        public Builder()
        {
        }

        public Builder(DiscoverPage discoverPage)
        {
            mTitle = discoverPage.mTitle;
            mTexts = discoverPage.mTexts;
            mLogo = discoverPage.mLogo;
            mPrimaryImage = discoverPage.mPrimaryImage;

            mFeatured = safeCopy(discoverPage.mFeatured);
            mBasic = safeCopy(discoverPage.mBasic);
            mImages = safeCopy(discoverPage.mImages);
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

        @JsonProperty("logo")
        public Builder logo(Icon logo)
        {
            mLogo = logo;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage)
        {
            mPrimaryImage = primaryImage;
            return this;
        }

        /**
         * Like the other setters, this stores the given reference as is and returns this; list
         * copying waits until build().
         */
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            mImages = images;
            return this;
        }

        @JsonProperty("featured")
        public Builder featured(List<IdObject> featured)
        {
            mFeatured = featured;
            return this;
        }

        @JsonProperty("basic")
        public Builder basic(List<PageContent> basic)
        {
            mBasic = basic;
            return this;
        }

        /**
         * Can be called repeatedly, and each call builds a separate page from the current state.
         */
        public DiscoverPage build()
        {
            return new DiscoverPage(this);
        }

    }

}
