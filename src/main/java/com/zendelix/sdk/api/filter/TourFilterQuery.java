package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#TOUR} only. */
public class TourFilterQuery extends FilterQueryX {

  public TourFilterQuery(Builder builder) {
    super(builder.type(SearchType.TOUR));
  }
}
