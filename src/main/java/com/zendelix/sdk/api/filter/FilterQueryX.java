/*
 * Builds filter queries over any search type from named string parameters, and rebuilds them from
 * their JSON form. The builder setters turn typed values such as types, a bounding box and counts
 * into strings, which the getters of FilterQuery read back. Each typed subclass constructor sets
 * the type on the builder before the query is built.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.zendelix.sdk.api.search.SearchType;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.Map;
import java.util.Set;

/** A search over any of the {@link SearchType}s. */
public class FilterQueryX extends FilterQuery {

  protected FilterQueryX(Builder builder) {
    super(builder);
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The query of its JSON form ({@link #getParameters()}). */
  @JsonCreator
  static FilterQueryX fromParameters(Map<String, String> parameters) {
    // Pairs with the @JsonValue parameter map of FilterQuery: a query written to JSON as that map
    // is rebuilt here by setting each entry in turn.
    Builder builder = builder();
    parameters.forEach(builder::set);
    return builder.build();
  }

  public static class Builder extends GetQueryBuilder<Builder, FilterQueryX> {

    public Builder() {
    }

    public Builder(FilterQueryX query) {
      super(query);
    }

    /** A null value removes the parameter. */
    @Override
    public Builder set(String name, String value) {
      return super.set(name, value);
    }

    /** Adds a value to the comma-separated values of a parameter. */
    public Builder addMultiValueParameterValue(String name, String value) {
      // Reads the current value by building a query from the builder so far. An absent or empty
      // value gives just the new value, and "a" followed by adding "b" gives "a,b".
      String values = build().getStringValue(name);
      return set(name, values == null || values.isEmpty() ? value : values + "," + value);
    }

    public Builder types(Set<SearchType> types) {
      return set(ParameterName.TYPE.mRawValue, types, type -> type.mRawValue);
    }

    public Builder type(SearchType type) {
      return set(ParameterName.TYPE.mRawValue, type != null ? type.mRawValue : null);
    }

    public Builder category(String category) {
      return set(ParameterName.CATEGORY.mRawValue, category);
    }

    public Builder query(String query) {
      return set(ParameterName.QUERY.mRawValue, query);
    }

    /** The one region to search in; null for none. */
    public Builder region(String regionId) {
      // Replaces the whole regions value with one id. More regions can be added with
      // addMultiValueParameterValue under the regions name.
      return set(ParameterName.REGIONS.mRawValue, regionId);
    }

    public Builder boundingBox(BoundingBox boundingBox) {
      if (boundingBox == null) {
        return set(ParameterName.AREA.mRawValue, null);
      }
      // Written as four comma-separated numbers, which getBoundingBox splits and passes to the
      // BoundingBox constructor in the same positions.
      double[] v = boundingBox.asFlatArray();
      return set(ParameterName.AREA.mRawValue, v[0] + "," + v[1] + "," + v[2] + "," + v[3]);
    }

    public Builder fullyTranslatedLanguage(String language) {
      return set(ParameterName.FULLY_TRANSLATED_LANGUAGE.mRawValue, language);
    }

    public Builder count(int count) {
      return set(ParameterName.COUNT.mRawValue, count);
    }

    public Builder startIndex(int startIndex) {
      return set(ParameterName.START_INDEX.mRawValue, startIndex);
    }

    @Override
    public FilterQueryX build() {
      // Always builds a plain FilterQueryX; the typed queries are made through their own
      // constructors.
      return new FilterQueryX(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
