package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#CONDITION} only. */
public class ConditionFilterQuery extends FilterQueryX {

  public ConditionFilterQuery(Builder builder) {
    super(builder.type(SearchType.CONDITION));
  }
}
