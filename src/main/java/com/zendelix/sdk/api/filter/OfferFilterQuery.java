package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.search.SearchType;

/** A search for the type {@link SearchType#OFFER} only. */
public class OfferFilterQuery extends FilterQueryX {

  public OfferFilterQuery(Builder builder) {
    super(builder.type(SearchType.OFFER));
  }
}
