package com.zendelix.sdk.api.search;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/** The kinds of objects a search can ask for. */
public enum SearchType {

  TOUR("tour"),
  POI("poi"),
  GASTRONOMY("gastro"),
  CONDITION("condition"),
  EVENT("event"),
  LODGING("lodging"),
  OFFER("offer"),
  STORY("story"),
  SKIRESORT("skiresort"),
  LITERATURE("literature"),
  HUT("hut"),
  FACILITY("facility"),
  BASKET("basket"),
  USER("user"),
  ORGANIZATION("organization"),
  REGION("region"),
  GUIDE("guide");

  public final String mRawValue;

  SearchType(String rawValue) {
    mRawValue = rawValue;
  }

  /** Null for an unknown or null value. */
  public static SearchType from(String rawValue) {
    for (SearchType value : values()) {
      if (value.mRawValue.equals(rawValue)) {
        return value;
      }
    }
    return null;
  }

  /** Null for a type no search asks for. */
  public static SearchType from(OoiType type) {
    return type != null ? from(type.mRawValue) : null;
  }

  public OoiType asOoiType() {
    return OoiType.from(mRawValue);
  }
}
