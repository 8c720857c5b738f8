package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#STORY} only. */
public class StoryFilterQuery extends FilterQueryX {

  public StoryFilterQuery(Builder builder) {
    super(builder.type(SearchType.STORY));
  }
}
