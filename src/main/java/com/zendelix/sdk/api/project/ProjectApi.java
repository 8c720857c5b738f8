/*
 * Builds the project-level HTTP requests for the discover page, content types and basket lists,
 * each as a GET under the base URI. Basket loading is two-staged: loadBasketIds fetches one block
 * of IDs from the lists endpoint, and a chained pager pairs that ID call with a contents-module
 * call that resolves those IDs into snippets or full baskets. Overloads without CachingOptions
 * pass null to the full variant.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.ProjectModule;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.project.DiscoverPage;
import com.zendelix.sdk.paging.Pager;

import java.util.List;

import okhttp3.Request;

public class ProjectApi extends BaseApi implements ProjectModule {

  public ProjectApi(OABase oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    // This module's default policy is background update with maxStale 86400, applied however the
    // base class chooses to use it.
    return CachingOptions.builder()
        .maxStale(86400)
        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
        .build();
  }

  // Module --------------------------------------------------------------------------------------

  @Override
  public BaseRequest<DiscoverPage> discoverPage() {
    // Passes null caching options, leaving the choice to createBaseRequest.
    return discoverPage(null);
  }

  @Override
  public BaseRequest<List<ContentType>> contentTypes() {
    return contentTypes(null);
  }

  @Override
  public BaseRequest<DiscoverPage> discoverPage(final CachingOptions cachingOptions) {
    // The response is parsed as a list, and createSingleResultRequest reduces it to the one
    // DiscoverPage.
    return RequestFactory.createSingleResultRequest(
        createBaseRequest(createDiscoverPageRequest(),
            new TypeReference<Response<ContentsAnswer<DiscoverPage>, DiscoverPage>>() {},
            cachingOptions));
  }

  @Override
  public BaseRequest<List<ContentType>> contentTypes(CachingOptions cachingOptions) {
    // Unlike discoverPage, the parsed list is returned as is, with one ContentType per entry.
    return createBaseRequest(createContentTypesRequest(),
        new TypeReference<Response<ContentsAnswer<ContentType>, ContentType>>() {},
        cachingOptions);
  }

  @Override
  public BaseRequest<IdListResponse> loadBasketIds(final ProjectBasketsQuery query) {
    return loadBasketIds(query, null);
  }

  @Override
  public PageableRequest<BasketSnippet> loadBasketSnippets(final ProjectBasketsQuery query) {
    return loadBasketSnippets(query, null);
  }

  @Override
  public PageableRequest<Basket> loadBaskets(final ProjectBasketsQuery query) {
    return loadBaskets(query, null);
  }

  @Override
  public BaseRequest<IdListResponse> loadBasketIds(final ProjectBasketsQuery query, final CachingOptions cachingOptions) {
    // The ID answer is parsed as both the answer and the item type, then reduced to a single
    // result.
    BaseRequest<IdListAnswer> request = RequestFactory.createSingleResultRequest(createBaseRequest(createBasketsRequest(query),
        new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, cachingOptions));

    // An identity transform that only widens the result type; to returns its argument unchanged,
    // so IdListAnswer must be an IdListResponse.
    return new TransformRequest<IdListAnswer, IdListResponse>(request) {
      @Override
      public IdListResponse to(IdListAnswer idListAnswer) {
        return idListAnswer;
      }
    };
  }

  @Override
  public PageableRequest<BasketSnippet> loadBasketSnippets(final ProjectBasketsQuery query, final CachingOptions cachingOptions) {
    // query.getCount() gives the pager its total size; for each page, the ID provider loads a
    // block of IDs and the data provider turns those IDs into snippets.
    return RequestFactory.createChainedPagerRequest(
        query.getCount(),
        new Pager.DataProvider<BasketSnippet>() {
          @Override
          public BaseRequest<List<BasketSnippet>> provideRequest(List<String> ids) {
            return getContentsModule().loadBasketSnippets(ids, cachingOptions);
          }
        },
        new Pager.IdProvider<IdListResponse>() {
          @Override
          public BaseRequest<IdListResponse> provideRequest(int offset, int count) {
            // Each page derives a block query from the original one with the pager's offset and
            // count, so the selection and parameters stay the same across pages.
            return loadBasketIds(query.newBlockQuery(offset, count), cachingOptions);
          }
        });
  }

  @Override
  public PageableRequest<Basket> loadBaskets(final ProjectBasketsQuery query, final CachingOptions cachingOptions) {
    // Same chaining as loadBasketSnippets, except that the IDs resolve to full Basket objects.
    return RequestFactory.createChainedPagerRequest(
        query.getCount(),
        new Pager.DataProvider<Basket>() {
          @Override
          public BaseRequest<List<Basket>> provideRequest(List<String> ids) {
            return getContentsModule().loadBaskets(ids, cachingOptions);
          }
        },
        new Pager.IdProvider<IdListResponse>() {
          @Override
          public BaseRequest<IdListResponse> provideRequest(int offset, int count) {
            return loadBasketIds(query.newBlockQuery(offset, count), cachingOptions);
          }
        });
  }

  private ContentsModule getContentsModule() {
    // Content loading goes through the shared OA instance's contents module, not through this
    // class.
    return getOA().contents();
  }

  // Internal ------------------------------------------------------------------------------------

  private Request createDiscoverPageRequest() {
    // Resolves to <base>/discover/page with the display parameter set to the verbose option's raw
    // value.
    return createHttpGet(getBaseUriBuilder()
        .appendPath("discover")
        .appendPath("page")
        .appendQueryParameter("display", DisplayOption.VERBOSE.mRawValue));
  }

  private Request createContentTypesRequest() {
    return createHttpGet(getBaseUriBuilder()
        .appendPath("contentTypes"));
  }

  private Request createBasketsRequest(ProjectBasketsQuery query) {
    // The selection's raw value becomes the last path segment under lists, and the query then
    // appends its own parameters to the finished path.
    return createHttpGet(query.appendAsParams(getBaseUriBuilder()
        .appendPath("lists")
        .appendPath(query.getSelection().mRawValue)));
  }
}
