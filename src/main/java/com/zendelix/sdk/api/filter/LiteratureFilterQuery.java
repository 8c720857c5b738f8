package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#LITERATURE} only. */
public class LiteratureFilterQuery extends FilterQueryX {

  public LiteratureFilterQuery(Builder builder) {
    super(builder.type(SearchType.LITERATURE));
  }
}
