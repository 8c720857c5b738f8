package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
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
 * The short form of a content object. Jackson picks the subclass from "type" (OoiType's raw
 * value); unknown types become an OtherSnippet.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = OtherSnippet.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = TourSnippet.class, name = "tour"),
    @JsonSubTypes.Type(value = TrackSnippet.class, name = "track"),
    @JsonSubTypes.Type(value = PoiSnippet.class, name = "poi"),
    @JsonSubTypes.Type(value = GastronomySnippet.class, name = "gastro"),
    @JsonSubTypes.Type(value = RegionSnippet.class, name = "region"),
    @JsonSubTypes.Type(value = AvalancheReportSnippet.class, name = "avalancheReport"),
    @JsonSubTypes.Type(value = CommentSnippet.class, name = "comment"),
    @JsonSubTypes.Type(value = ConditionSnippet.class, name = "condition"),
    @JsonSubTypes.Type(value = EventSnippet.class, name = "event"),
    @JsonSubTypes.Type(value = LodgingSnippet.class, name = "lodging"),
    @JsonSubTypes.Type(value = OfferSnippet.class, name = "offer"),
    @JsonSubTypes.Type(value = StorySnippet.class, name = "story"),
    @JsonSubTypes.Type(value = SkiResortSnippet.class, name = "skiresort"),
    @JsonSubTypes.Type(value = LiteratureSnippet.class, name = "literature"),
    @JsonSubTypes.Type(value = BasketSnippet.class, name = "basket"),
    @JsonSubTypes.Type(value = HutSnippet.class, name = "hut"),
    @JsonSubTypes.Type(value = UserSnippet.class, name = "user"),
    @JsonSubTypes.Type(value = OrganizationSnippet.class, name = "organization"),
    @JsonSubTypes.Type(value = GuideSnippet.class, name = "guide"),
    @JsonSubTypes.Type(value = CustomPageSnippet.class, name = "customPage"),
    @JsonSubTypes.Type(value = LandingPageSnippet.class, name = "landingPage"),
    @JsonSubTypes.Type(value = KnowledgePageSnippet.class, name = "knowledgePage"),
    @JsonSubTypes.Type(value = FacilitySnippet.class, name = "facility"),
    @JsonSubTypes.Type(value = TaskSnippet.class, name = "task"),
    @JsonSubTypes.Type(value = ImageSnippet.class, name = "image"),
    @JsonSubTypes.Type(value = DocumentSnippet.class, name = "document"),
    @JsonSubTypes.Type(value = AccessibilityReportSnippet.class, name = "accessibilityReport"),
    @JsonSubTypes.Type(value = OtherSnippet.class, name = "other")
})
public abstract class OoiSnippet extends IdObject {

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

    public boolean hasLabel(Label label) { return mLabels != null && mLabels.contains(label); }

    /**
     * Calls the action's handle overload for this object's class.
     */
    public abstract void apply(OoiSnippetAction action);

    @Override
    public abstract OoiSnippetBuilder<?, ? extends OoiSnippet> newBuilder();

    protected OoiSnippet(OoiSnippetBuilder<?, ?> builder) {
        super(builder);
        mType = builder.mType != null ? builder.mType : OoiType.OTHER;
        mTitle = builder.mTitle;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
        mPrimaryImage = builder.mPrimaryImage;
        mMeta = builder.mMeta;
        mPrimaryRegion = builder.mPrimaryRegion;
        mCommunityInfo = builder.mCommunityInfo;
        mI18n = builder.mI18n;
        mLabels = builder.mLabels != null ? new LinkedHashSet<>(builder.mLabels) : null;
        mTeaserText = builder.mTeaserText;
    }
}
