package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#GASTRONOMY} only. */
public class GastronomyFilterQuery extends FilterQueryX {

  public GastronomyFilterQuery(Builder builder) {
    super(builder.type(SearchType.GASTRONOMY));
  }
}
