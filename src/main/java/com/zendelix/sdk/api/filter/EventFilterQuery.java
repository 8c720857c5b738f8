package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#EVENT} only. */
public class EventFilterQuery extends FilterQueryX {

  public EventFilterQuery(Builder builder) {
    super(builder.type(SearchType.EVENT));
  }
}
