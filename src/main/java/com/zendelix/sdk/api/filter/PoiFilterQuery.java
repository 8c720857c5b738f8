package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#POI} only. */
public class PoiFilterQuery extends FilterQueryX {

  public PoiFilterQuery(Builder builder) {
    super(builder.type(SearchType.POI));
  }
}
