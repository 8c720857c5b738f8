/*
 * Lists the filter kinds, each tied to a raw string that is used both as its JSON name and as the
 * key for lookups by string or by OoiType. Both from methods scan the values in declaration order
 * and return null when nothing matches.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

public enum FilterType {

  /**
   * Each JsonProperty name equals the constant's raw value, so the JSON form and from(String)
   * agree.
   */
  @JsonProperty("tour") TOUR("tour"),
  @JsonProperty("poi") POI("poi"),
  @JsonProperty("gastro") GASTRONOMY("gastro"),
  @JsonProperty("condition") CONDITION("condition"),
  @JsonProperty("event") EVENT("event"),
  @JsonProperty("lodging") LODGING("lodging"),
  @JsonProperty("offer") OFFER("offer"),
  @JsonProperty("story") STORY("story"),
  @JsonProperty("skiresort") SKIRESORT("skiresort"),
  @JsonProperty("literature") LITERATURE("literature"),
  @JsonProperty("hut") HUT("hut"),
  @JsonProperty("facility") FACILITY("facility"),
  ;

  public static FilterType from(String rawValue) {
    for (FilterType value : values()) {
      // The call is made on the constant's own non-null raw value, so a null rawValue matches
      // nothing and falls through to null.
      if (value.mRawValue.equals(rawValue)) {
        return value;
      }
    }

    return null;
  }

  public static FilterType from(OoiType type) {
    for (FilterType value : values()) {
      // Matching is by raw string, so an OoiType with no equal raw value here yields null; a null
      // type throws NullPointerException.
      if (value.mRawValue.equals(type.mRawValue)) {
        return value;
      }
    }

    return null;
  }

  public OoiType asOoiType() {
    return OoiType.from(mRawValue);
  }

  // Internal ------------------------------------------------------------------------------------

  public final String mRawValue;

  FilterType(String rawValue) {
    this.mRawValue = rawValue;
  }
}
