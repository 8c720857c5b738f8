/*
 * Collects the shared snippet values before an object is built, both for code and for Jackson,
 * which calls the annotated setters by property name. Every setter returns self(), so chains keep
 * the concrete builder type. The fields are package-private so that OoiSnippetBase reads them
 * directly while building. The copying constructor seeds them from an existing object, letting
 * newBuilder() produce edited copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Setters shared by the builders of every snippet and detailed class.
 */
public abstract class OoiSnippetBuilder<T extends OoiSnippetBuilder<T, V>, V extends OoiSnippetBase> extends IdObject.BaseBuilder<T, V> {

    /**
     * Concrete builders preset this in their no-argument constructors; if left null, the built
     * object gets OTHER.
     */
    OoiType mType;
    String mTitle;
    Category mCategory;
    ApiLocation mPoint;
    IdObject mPrimaryImage;
    Meta mMeta;
    RelatedRegion mPrimaryRegion;
    CommunityInfo mCommunityInfo;
    I18n mI18n;
    Set<Label> mLabels;
    String mTeaserText;

    protected OoiSnippetBuilder() {}

    protected OoiSnippetBuilder(OoiSnippetBase original) {
        super(original);
        mType = original.getType();
        mTitle = original.getTitle();
        mCategory = original.getCategory();
        mPoint = original.getPoint();
        mPrimaryImage = original.getPrimaryImage();
        mMeta = original.getMeta();
        mPrimaryRegion = original.getPrimaryRegion();
        mCommunityInfo = original.getCommunityInfo();
        mI18n = original.getI18n();
        mLabels = original.getLabels() != null ? new LinkedHashSet<>(original.getLabels()) : null;
        mTeaserText = original.getTeaserText();
    }

    @JsonProperty("type")
    public T type(OoiType type) { mType = type; return self(); }

    @JsonProperty("title")
    public T title(String title) { mTitle = title; return self(); }

    @JsonProperty("category")
    public T category(Category category) { mCategory = category; return self(); }

    @JsonProperty("point")
    public T point(ApiLocation point) { mPoint = point; return self(); }

    @JsonProperty("primaryImage")
    public T primaryImage(IdObject primaryImage) { mPrimaryImage = primaryImage; return self(); }

    @JsonProperty("meta")
    public T meta(Meta meta) { mMeta = meta; return self(); }

    @JsonProperty("primaryRegion")
    public T primaryRegion(RelatedRegion primaryRegion) { mPrimaryRegion = primaryRegion; return self(); }

    @JsonProperty("communityInfo")
    public T communityInfo(CommunityInfo communityInfo) { mCommunityInfo = communityInfo; return self(); }

    @JsonProperty("i18n")
    public T i18n(I18n i18n) { mI18n = i18n; return self(); }

    /**
     * Stores the caller's set itself, which is only copied when the object is built, so changing
     * that set before build() changes the result.
     */
    @JsonProperty("labels")
    public T labels(Set<Label> labels) { mLabels = labels; return self(); }

    @JsonProperty("teaserText")
    public T teaserText(String teaserText) { mTeaserText = teaserText; return self(); }

    /**
     * Copies before adding so that a set handed to labels() is never changed in place. A null set
     * becomes a new one, so addLabel(A) on a fresh builder gives {A}.
     */
    public T addLabel(Label label) {
        mLabels = mLabels != null ? new LinkedHashSet<>(mLabels) : new LinkedHashSet<Label>();
        mLabels.add(label);
        return self();
    }

    /**
     * With no labels set this does nothing and the field stays null. Otherwise it removes the
     * label from a copy, for the same reason as addLabel.
     */
    public T removeLabel(Label label) {
        if (mLabels != null) {
            mLabels = new LinkedHashSet<>(mLabels);
            mLabels.remove(label);
        }
        return self();
    }
}
