/*
 * Declares the common view of every content snippet and tells Jackson how to choose the concrete
 * class when reading one. The "type" property selects a subclass, and each subclass deserializes
 * through its own Builder. The finished object can be walked with apply() and an OoiSnippetAction,
 * or turned back into a builder with newBuilder() to make changed copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

import java.util.Set;

/**
 * The short form of a content object. Jackson picks the subclass from "type" (OoiType's raw
 * value); unknown types become an OtherSnippet.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = OtherSnippet.class)
@JsonSubTypes({
    // Each name must equal the raw value of the matching OoiType, because with EXISTING_PROPERTY
    // Jackson writes no separate type id; the type appears in output only through getType().
    // visible = true also passes "type" on to the builder's type() setter. For example,
    // {"type":"hut"} is read as a HutSnippet, while {"type":"xyz"} goes to OtherSnippet, where
    // OoiType.from("xyz") yields null and the base constructor stores OTHER.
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
public interface OoiSnippet extends Identifiable, Validatable {

    // In objects built on OoiSnippetBase this is never null, because a missing type is replaced by
    // OTHER.
    OoiType getType();
    String getTitle();
    Category getCategory();
    ApiLocation getPoint();
    IdObject getPrimaryImage();
    Meta getMeta();
    RelatedRegion getPrimaryRegion();
    CommunityInfo getCommunityInfo();
    I18n getI18n();
    Set<Label> getLabels();
    String getTeaserText();

    boolean hasLabel(Label label);

    /**
     * "id" gives the id; any other key a JSON property kept without a field of its own.
     */
    Object get(String key);

    /**
     * Calls the action's handle overload for this object's class.
     */
    void apply(OoiSnippetAction action);

    // Returns a builder preloaded with this object's values. This is the way to derive a modified
    // copy, since the snippet's fields are final.
    OoiSnippetBuilder<?, ? extends OoiSnippetBase> newBuilder();
}
