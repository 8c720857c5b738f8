/*
 * Declares what every detailed content object exposes beyond OoiSnippet: images, texts,
 * coordinates and a winter flag. It adds a visitor hook and a way back to the snippet form. The
 * annotations tell Jackson how to choose the concrete class: Jackson reads the existing "type"
 * property, looks its value up in the subtype table, and then deserializes with that class's
 * builder. visible = true leaves "type" in the data that builder receives.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * The full form of a content object. Jackson picks the class from "type"; an unknown type reads
 * as null.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = NoClass.class)
@JsonSubTypes({
    // Names must match the "type" value exactly, case included; for example, "gastro" selects
    // Gastronomy and "skiresort" selects SkiResort. Each of the 27 classes listed here also has a
    // handle overload in OoiDetailedAction, so a new class needs an entry in both places.
    @JsonSubTypes.Type(value = Tour.class, name = "tour"),
    @JsonSubTypes.Type(value = Track.class, name = "track"),
    @JsonSubTypes.Type(value = Poi.class, name = "poi"),
    @JsonSubTypes.Type(value = Gastronomy.class, name = "gastro"),
    @JsonSubTypes.Type(value = Region.class, name = "region"),
    @JsonSubTypes.Type(value = AvalancheReport.class, name = "avalancheReport"),
    @JsonSubTypes.Type(value = Comment.class, name = "comment"),
    @JsonSubTypes.Type(value = Condition.class, name = "condition"),
    @JsonSubTypes.Type(value = Event.class, name = "event"),
    @JsonSubTypes.Type(value = Lodging.class, name = "lodging"),
    @JsonSubTypes.Type(value = Offer.class, name = "offer"),
    @JsonSubTypes.Type(value = Story.class, name = "story"),
    @JsonSubTypes.Type(value = SkiResort.class, name = "skiresort"),
    @JsonSubTypes.Type(value = Literature.class, name = "literature"),
    @JsonSubTypes.Type(value = Basket.class, name = "basket"),
    @JsonSubTypes.Type(value = Hut.class, name = "hut"),
    @JsonSubTypes.Type(value = User.class, name = "user"),
    @JsonSubTypes.Type(value = Organization.class, name = "organization"),
    @JsonSubTypes.Type(value = Guide.class, name = "guide"),
    @JsonSubTypes.Type(value = CustomPage.class, name = "customPage"),
    @JsonSubTypes.Type(value = LandingPage.class, name = "landingPage"),
    @JsonSubTypes.Type(value = KnowledgePage.class, name = "knowledgePage"),
    @JsonSubTypes.Type(value = Facility.class, name = "facility"),
    @JsonSubTypes.Type(value = Task.class, name = "task"),
    @JsonSubTypes.Type(value = Image.class, name = "image"),
    @JsonSubTypes.Type(value = Document.class, name = "document"),
    @JsonSubTypes.Type(value = AccessibilityReport.class, name = "accessibilityReport")
})
public interface OoiDetailed extends OoiSnippet {

    List<Image> getImages();
    Texts getTexts();
    List<CoordinatesItem> getCoordinates();
    boolean isWinter();

    // Each implementation passes itself to the overload for its own class.
    void apply(OoiDetailedAction action);

    // Implementations narrow the return type to their own snippet class; for example, Hut returns
    // HutSnippet.
    OoiSnippet asSnippet();
}
