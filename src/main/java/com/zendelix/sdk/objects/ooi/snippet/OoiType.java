package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The content types. The JSON value is mRawValue; parcels and view types use the ordinal, so the
 * order is part of the format.
 */
public enum OoiType {

  TOUR("tour"),
  TRACK("track"),
  POI("poi"),
  GASTRONOMY("gastro"),
  REGION("region"),
  AVALANCHE_REPORT("avalancheReport"),
  COMMENT("comment"),
  CONDITION("condition"),
  EVENT("event"),
  LODGING("lodging"),
  OFFER("offer"),
  STORY("story"),
  SKIRESORT("skiresort"),
  LITERATURE("literature"),
  BASKET("basket"),
  HUT("hut"),
  USER("user"),
  ORGANIZATION("organization"),
  GUIDE("guide"),
  CUSTOM_PAGE("customPage"),
  LANDING_PAGE("landingPage"),
  KNOWLEDGE_PAGE("knowledgePage"),
  FACILITY("facility"),
  TASK("task"),
  IMAGE("image"),
  DOCUMENT("document"),
  ACCESSIBILITY_REPORT("accessibilityReport"),
  OTHER("other");

  @JsonValue
  public final String mRawValue;

  OoiType(String rawValue) {
    this.mRawValue = rawValue;
  }

  /**
   * Exact, case-sensitive match; null or unknown input returns null.
   */
  @JsonCreator
  public static OoiType from(String rawValue) {
    for (OoiType value : values()) {
      if (value.mRawValue.equals(rawValue)) {
        return value;
      }
    }

    return null;
  }
}
