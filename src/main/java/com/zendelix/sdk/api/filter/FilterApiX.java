/*
 * Sends filter searches to the server. findIds turns a FilterQueryX into the query parameters of a
 * GET on search/filter and parses the id list answer. loadFilterSettings asks
 * search/filter/settings for the settings of a type and category in a quantity format.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.List;

/** The ids a filter finds (`search/filter`) and the settings a filter of a type offers. */
public class FilterApiX extends BaseApi {

  public FilterApiX(OABase oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    // The cache answers at once, and the network is asked when the data is missing or older than
    // 900 seconds.
    return CachingOptions.builder().maxStale(15 * 60).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build();
  }

  public BaseRequest<IdListResponse> findIds(FilterQueryX query, CachingOptions cachingOptions) {
    // The server answers with a single IdListAnswer object, so the list request is wrapped to
    // yield that one result.
    BaseRequest<IdListAnswer> answer = RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(query.appendAsParams(getBaseUriBuilder().appendPath("search").appendPath("filter"))),
        new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, cachingOptions));
    // The answer is passed through unchanged; this return compiles only because IdListAnswer is an
    // IdListResponse.
    return new TransformRequest<IdListAnswer, IdListResponse>(answer) {
      @Override
      public IdListResponse to(IdListAnswer result) {
        return result;
      }
    };
  }

  /**
   * Passes null caching options. Type, category and format become query parameters.
   */
  public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String category, FilterQuery.QuantityFormat quantityFormat) {
    return createBaseRequest(createHttpGet(getBaseUriBuilder().appendPath("search").appendPath("filter").appendPath("settings")
            .appendQueryParameter("type", type.mRawValue)
            .appendQueryParameter("category", category)
            .appendQueryParameter("format", quantityFormat.mRawValue)),
        new TypeReference<Response<ContentsAnswer<FilterSetting>, FilterSetting>>() {}, null);
  }
}
