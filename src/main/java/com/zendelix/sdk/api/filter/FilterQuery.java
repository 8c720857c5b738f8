package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.search.SearchType;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A search for objects by type, category, text, region and bounding box; its parameters are the
 * query parameters of `search/filter`, and its JSON form.
 */
public abstract class FilterQuery extends GetQuery {

  public enum ParameterName {
    TYPE("type"),
    CATEGORY("category"),
    QUERY("q"),
    REGIONS("regions"),
    AREA("area"),
    FULLY_TRANSLATED_LANGUAGE("fullyTranslatedLang"),
    COUNT("count"),
    START_INDEX("startIndex");

    public final String mRawValue;

    ParameterName(String rawValue) {
      mRawValue = rawValue;
    }
  }

  /** How the filter settings state quantities (lengths, heights). */
  public enum QuantityFormat {
    METRIC("metric"),
    IMPERIAL("imperial");

    public final String mRawValue;

    QuantityFormat(String rawValue) {
      mRawValue = rawValue;
    }
  }

  protected FilterQuery(GetQueryBuilder<?, ?> builder) {
    super(builder);
  }

  @JsonValue
  @Override
  protected Map<String, String> getParameters() {
    return super.getParameters();
  }

  /** Null when the query names no type. */
  public Set<SearchType> getTypes() {
    return getStringValue(ParameterName.TYPE.mRawValue) != null ? getTypedValuesSet(ParameterName.TYPE.mRawValue, SearchType::from) : null;
  }

  public String getCategory() {
    return getStringValue(ParameterName.CATEGORY.mRawValue);
  }

  public String getQuery() {
    return getStringValue(ParameterName.QUERY.mRawValue);
  }

  /** Null when the query names no region. */
  public Set<String> getRegions() {
    String regions = getStringValue(ParameterName.REGIONS.mRawValue);
    return regions != null ? new LinkedHashSet<>(Arrays.asList(regions.split(","))) : null;
  }

  /** Null when the query asks for no fully translated language. */
  public Set<String> getFullyTranslatedLanguages() {
    String languages = getStringValue(ParameterName.FULLY_TRANSLATED_LANGUAGE.mRawValue);
    return languages != null ? new LinkedHashSet<>(Arrays.asList(languages.split(","))) : null;
  }

  public BoundingBox getBoundingBox() {
    String area = getStringValue(ParameterName.AREA.mRawValue);
    if (area == null) {
      return null;
    }
    String[] v = area.split(",");
    return new BoundingBox(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
  }

  public int getCount() {
    return getIntValue(ParameterName.COUNT.mRawValue);
  }
}
