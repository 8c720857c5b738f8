package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#LODGING} only. */
public class LodgingFilterQuery extends FilterQueryX {

  public LodgingFilterQuery(Builder builder) {
    super(builder.type(SearchType.LODGING));
  }
}
