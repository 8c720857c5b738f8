/*
 * Lets callers branch on the concrete snippet class without casts or instanceof checks, since
 * overload resolution inside each apply() does the selection.
 */
package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Visitor with one overload per snippet class; OoiSnippet.apply calls the one for its own class.
 */
public interface OoiSnippetAction {

    void handle(TourSnippet snippet);
    void handle(TrackSnippet snippet);
    void handle(PoiSnippet snippet);
    void handle(GastronomySnippet snippet);
    void handle(RegionSnippet snippet);
    void handle(AvalancheReportSnippet snippet);
    void handle(AccessibilityReportSnippet snippet);
    void handle(CommentSnippet snippet);
    void handle(ConditionSnippet snippet);
    void handle(EventSnippet snippet);
    void handle(LodgingSnippet snippet);
    void handle(OfferSnippet snippet);
    void handle(StorySnippet snippet);
    void handle(SkiResortSnippet snippet);
    void handle(LiteratureSnippet snippet);
    void handle(BasketSnippet snippet);
    void handle(HutSnippet snippet);
    void handle(UserSnippet snippet);
    void handle(OrganizationSnippet snippet);
    void handle(GuideSnippet snippet);
    void handle(CustomPageSnippet snippet);
    void handle(LandingPageSnippet snippet);
    void handle(KnowledgePageSnippet snippet);
    void handle(FacilitySnippet snippet);
    void handle(TaskSnippet snippet);
    void handle(ImageSnippet snippet);
    void handle(DocumentSnippet snippet);
    /**
     * Catch-all: OtherSnippet has no overload of its own, so its apply() lands here, as would a
     * snippet class given no dedicated overload. Every implementation must provide each overload,
     * so adding one requires a change in all implementers.
     */
    void handle(OoiSnippet snippet);
}
