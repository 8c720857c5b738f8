/*
 * One handle overload per filter query type lets an implementation run type-specific code for each
 * kind of query; Java picks the overload from the argument's static type at compile time.
 */
package com.zendelix.sdk.api.filter;

public interface FilterQueryAction {

  void handle(TourFilterQuery filterQuery);

  void handle(PoiFilterQuery filterQuery);

  void handle(GastronomyFilterQuery filterQuery);

  void handle(ConditionFilterQuery filterQuery);

  void handle(EventFilterQuery filterQuery);

  void handle(HutFilterQuery filterQuery);

  void handle(LiteratureFilterQuery filterQuery);

  void handle(LodgingFilterQuery filterQuery);

  void handle(OfferFilterQuery filterQuery);

  void handle(StoryFilterQuery filterQuery);

  void handle(SkiResortFilterQuery filterQuery);
}
