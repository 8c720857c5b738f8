/*
 * Lets callers branch on the concrete detailed class without instanceof chains: each class's apply
 * passes itself to the handle overload chosen at compile time for its own type. An implementer
 * must supply all 27 overloads, and adding a detailed class means adding one here too.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/**
 * Visitor with one overload per detailed class; OoiDetailed.apply calls the one for its own class.
 */
public interface OoiDetailedAction {

    void handle(Tour tour);
    void handle(Track track);
    void handle(Poi poi);
    void handle(Gastronomy gastronomy);
    void handle(Region region);
    void handle(AvalancheReport avalancheReport);
    void handle(AccessibilityReport accessibilityReport);
    void handle(Comment comment);
    void handle(Condition condition);
    void handle(Event event);
    void handle(Lodging lodging);
    void handle(Offer offer);
    void handle(Story story);
    void handle(SkiResort skiResort);
    void handle(Literature literature);
    void handle(Basket basket);
    void handle(Hut hut);
    void handle(User user);
    void handle(Organization organization);
    void handle(Facility facility);
    void handle(Task task);
    void handle(Image image);
    void handle(Document document);
    void handle(Guide guide);
    void handle(CustomPage customPage);
    void handle(LandingPage landingPage);
    void handle(KnowledgePage knowledgePage);
}
