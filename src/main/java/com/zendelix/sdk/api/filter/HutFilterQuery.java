package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#HUT} only. */
public class HutFilterQuery extends FilterQueryX {

  public HutFilterQuery(Builder builder) {
    super(builder.type(SearchType.HUT));
  }
}
