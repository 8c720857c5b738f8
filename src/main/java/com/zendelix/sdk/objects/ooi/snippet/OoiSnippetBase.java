/*
 * Stores the fields common to all snippets and copies them out of an OoiSnippetBuilder at
 * construction, after IdObject's constructor has taken the builder. Subclasses pass their builder
 * up through super(builder) and then read their own fields. OoiSnippetBuilder's copying
 * constructor goes the other way, reading these values back through the getters.
 */
package com.zendelix.sdk.objects.ooi.snippet;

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
 * The fields and builder wiring shared by every snippet and detailed class.
 */
public abstract class OoiSnippetBase extends IdObject implements OoiSnippet {

    private final OoiType mType;
    private final String mTitle;
    private final Category mCategory;
    private final ApiLocation mPoint;
    private final IdObject mPrimaryImage;
    private final Meta mMeta;
    private final RelatedRegion mPrimaryRegion;
    private final CommunityInfo mCommunityInfo;
    private final I18n mI18n;
    private final Set<Label> mLabels;
    private final String mTeaserText;

    public OoiType getType() { return mType; }
    public String getTitle() { return mTitle; }
    public Category getCategory() { return mCategory; }
    public ApiLocation getPoint() { return mPoint; }
    public IdObject getPrimaryImage() { return mPrimaryImage; }
    public Meta getMeta() { return mMeta; }
    public RelatedRegion getPrimaryRegion() { return mPrimaryRegion; }
    public CommunityInfo getCommunityInfo() { return mCommunityInfo; }
    public I18n getI18n() { return mI18n; }
    public Set<Label> getLabels() { return mLabels; }
    public String getTeaserText() { return mTeaserText; }

    /**
     * Null-safe: an object built without labels reports false for every label instead of throwing.
     */
    @Override
    public boolean hasLabel(Label label) { return mLabels != null && mLabels.contains(label); }

    @Override
    public abstract OoiSnippetBuilder<?, ? extends OoiSnippetBase> newBuilder();

    protected OoiSnippetBase(OoiSnippetBuilder<?, ?> builder) {
        super(builder);
        // Falls back to OTHER so that getType() is never null. For example, JSON "type":"xyz"
        // makes OoiType.from return null, type(null) clears the builder's preset, and this line
        // restores OTHER.
        mType = builder.mType != null ? builder.mType : OoiType.OTHER;
        mTitle = builder.mTitle;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
        mPrimaryImage = builder.mPrimaryImage;
        mMeta = builder.mMeta;
        mPrimaryRegion = builder.mPrimaryRegion;
        mCommunityInfo = builder.mCommunityInfo;
        mI18n = builder.mI18n;
        // A fresh LinkedHashSet keeps the builder's iteration order, and later changes to the
        // builder's set are not seen here. Null stays null rather than becoming empty.
        mLabels = builder.mLabels != null ? new LinkedHashSet<>(builder.mLabels) : null;
        mTeaserText = builder.mTeaserText;
    }
}
