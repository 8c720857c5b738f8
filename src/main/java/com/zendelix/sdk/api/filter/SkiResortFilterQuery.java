package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#SKIRESORT} only. */
public class SkiResortFilterQuery extends FilterQueryX {

  public SkiResortFilterQuery(Builder builder) {
    super(builder.type(SearchType.SKIRESORT));
  }
}
