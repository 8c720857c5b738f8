/*
 * Loads community content by a paging scheme in two stages: first a block of ids for an owner's
 * content, then the items for those ids through the contents module. Every typed loader (tours,
 * conditions, comments, baskets, generic OOIs) builds a chained pager request from an id provider
 * and a data provider. All of them get their ids through `loadIds`. That method asks a configured
 * custom data source first and falls back to the built-in remote source, which issues a GET to
 * `<ownerType>/<id>/content`. The one-argument overloads pass null caching options to the
 * two-argument forms.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;

import okhttp3.Request;

public class CommunityApi extends BaseApi implements CommunityModule {

  /**
   * Instance of the inner remote source; `loadIds` either calls it directly or hands it to a
   * custom data source as the next step in the chain.
   */
  private final DataSource mRemoteDataSource = new RemoteDataSource();

  public CommunityApi(OABase oa, Configuration configuration) {
    super(oa, configuration);
  }

  /**
   * Each single-argument overload below delegates with null caching options, leaving the caching
   * choice to the two-argument form.
   */
  @Override
  public BaseRequest<IdListResponse> loadIds(ContentQuery query) {
    return loadIds(query, null);
  }

  @Override
  public PageableRequest<OoiSnippet> loadOoiSnippets(ContentQuery query) {
    return loadOoiSnippets(query, null);
  }

  @Override
  public PageableRequest<OoiDetailed> loadOois(ContentQuery query) {
    return loadOois(query, null);
  }

  @Override
  public BaseRequest<IdListResponse> loadTourIds(ToursContentQuery toursContentQuery) {
    return loadTourIds(toursContentQuery, null);
  }

  @Override
  public PageableRequest<TourSnippet> loadTourSnippets(ToursContentQuery toursContentQuery) {
    return loadTourSnippets(toursContentQuery, null);
  }

  @Override
  public PageableRequest<Tour> loadTours(ToursContentQuery toursContentQuery) {
    return loadTours(toursContentQuery, null);
  }

  @Override
  public BaseRequest<IdListResponse> loadConditionIds(ConditionsContentQuery conditionsContentQuery) {
    return loadConditionIds(conditionsContentQuery, null);
  }

  @Override
  public PageableRequest<ConditionSnippet> loadConditionSnippets(ConditionsContentQuery conditionsContentQuery) {
    return loadConditionSnippets(conditionsContentQuery, null);
  }

  @Override
  public PageableRequest<Condition> loadConditions(ConditionsContentQuery conditionsContentQuery) {
    return loadConditions(conditionsContentQuery, null);
  }

  @Override
  public BaseRequest<IdListResponse> loadCommentIds(CommentsContentQuery commentsContentQuery) {
    return loadCommentIds(commentsContentQuery, null);
  }

  @Override
  public PageableRequest<CommentSnippet> loadCommentSnippets(CommentsContentQuery commentsContentQuery) {
    return loadCommentSnippets(commentsContentQuery, null);
  }

  @Override
  public PageableRequest<Comment> loadComments(CommentsContentQuery commentsContentQuery) {
    return loadComments(commentsContentQuery, null);
  }

  @Override
  public BaseRequest<IdListResponse> loadBasketIds(BasketsContentQuery basketsContentQuery) {
    return loadBasketIds(basketsContentQuery, null);
  }

  @Override
  public PageableRequest<BasketSnippet> loadBasketSnippets(BasketsContentQuery basketsContentQuery) {
    return loadBasketSnippets(basketsContentQuery, null);
  }

  @Override
  public PageableRequest<Basket> loadBaskets(BasketsContentQuery basketsContentQuery) {
    return loadBaskets(basketsContentQuery, null);
  }

  /**
   * The typed id loaders add no behaviour of their own; they route to the shared `loadIds`, so
   * custom-source and remote fallback apply to every content type.
   */
  @Override
  public BaseRequest<IdListResponse> loadTourIds(ToursContentQuery toursContentQuery, CachingOptions cachingOptions) {
    return loadIds(toursContentQuery, cachingOptions);
  }

  @Override
  public PageableRequest<TourSnippet> loadTourSnippets(final ToursContentQuery query, final CachingOptions cachingOptions) {
    // The pager is sized by `query.getCount()`; the id provider fetches a window of ids and the
    // data provider turns that list of ids into items through the contents module.
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<TourSnippet>() {
      @Override
      public BaseRequest<List<TourSnippet>> provideRequest(List<String> ids) {
        return getContentsModule().loadTourSnippets(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        // `newBlockQuery(start, count)` narrows the original query to one page, for example start
        // 20 and count 10 for the third page of ten.
        return loadTourIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public PageableRequest<Tour> loadTours(final ToursContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<Tour>() {
      @Override
      public BaseRequest<List<Tour>> provideRequest(List<String> ids) {
        return getContentsModule().loadTours(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadTourIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public BaseRequest<IdListResponse> loadConditionIds(ConditionsContentQuery conditionsContentQuery, CachingOptions cachingOptions) {
    return loadIds(conditionsContentQuery, cachingOptions);
  }

  @Override
  public PageableRequest<ConditionSnippet> loadConditionSnippets(final ConditionsContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<ConditionSnippet>() {
      @Override
      public BaseRequest<List<ConditionSnippet>> provideRequest(List<String> ids) {
        return getContentsModule().loadConditionSnippets(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadConditionIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public PageableRequest<Condition> loadConditions(final ConditionsContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<Condition>() {
      @Override
      public BaseRequest<List<Condition>> provideRequest(List<String> ids) {
        return getContentsModule().loadConditions(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadConditionIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public BaseRequest<IdListResponse> loadCommentIds(CommentsContentQuery commentsContentQuery, CachingOptions cachingOptions) {
    return loadIds(commentsContentQuery, cachingOptions);
  }

  @Override
  public PageableRequest<CommentSnippet> loadCommentSnippets(final CommentsContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<CommentSnippet>() {
      @Override
      public BaseRequest<List<CommentSnippet>> provideRequest(List<String> ids) {
        return getContentsModule().loadCommentSnippets(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadCommentIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public PageableRequest<Comment> loadComments(final CommentsContentQuery query, final CachingOptions cachingOptions) {

    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<Comment>() {
      @Override
      public BaseRequest<List<Comment>> provideRequest(List<String> ids) {
        return getContentsModule().loadComments(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadCommentIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public BaseRequest<IdListResponse> loadBasketIds(BasketsContentQuery basketsContentQuery, CachingOptions cachingOptions) {
    return loadIds(basketsContentQuery, cachingOptions);
  }

  @Override
  public PageableRequest<BasketSnippet> loadBasketSnippets(final BasketsContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<BasketSnippet>() {
      @Override
      public BaseRequest<List<BasketSnippet>> provideRequest(List<String> ids) {
        return getContentsModule().loadBasketSnippets(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadBasketIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public PageableRequest<Basket> loadBaskets(final BasketsContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<Basket>() {
      @Override
      public BaseRequest<List<Basket>> provideRequest(List<String> ids) {
        return getContentsModule().loadBaskets(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadBasketIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public BaseRequest<IdListResponse> loadIds(final ContentQuery query, final CachingOptions cachingOptions) {
    // The custom data source comes from the configuration at call time, so changing the
    // configuration affects later calls without rebuilding this API.
    DataSource communityDataSource = getConfiguration().getCommunityDataSource();
    if (communityDataSource != null) {
      // If custom DataSource is present, use it as the first step
      BaseRequest<IdListResponse> customRequest = communityDataSource.loadIds(mRemoteDataSource, query, cachingOptions);
      return new ChainedOptionalRequest<IdListResponse, IdListResponse>(customRequest) {
        @Override
        public BaseRequest<IdListResponse> with(IdListResponse result) {
          // Fall back to the remote source if the custom one returned nothing
          if (result != null) {
            return RequestFactory.createResultRequest(result);
          } else {
            // Passing null as `next` marks the remote source as the end of the chain.
            return mRemoteDataSource.loadIds(null, query, cachingOptions);
          }
        }
      };
    } else {
      return mRemoteDataSource.loadIds(null, query, cachingOptions);
    }
  }

  @Override
  public PageableRequest<OoiSnippet> loadOoiSnippets(final ContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<OoiSnippet>() {
      @Override
      public BaseRequest<List<OoiSnippet>> provideRequest(List<String> ids) {
        return getContentsModule().loadOoiSnippets(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  @Override
  public PageableRequest<OoiDetailed> loadOois(final ContentQuery query, final CachingOptions cachingOptions) {
    return RequestFactory.createChainedPagerRequest(query.getCount(), new Pager.DataProvider<OoiDetailed>() {
      @Override
      public BaseRequest<List<OoiDetailed>> provideRequest(List<String> ids) {
        return getContentsModule().loadOois(ids, cachingOptions);
      }
    }, new Pager.IdProvider<IdListResponse>() {
      @Override
      public BaseRequest<IdListResponse> provideRequest(int start, int count) {
        return loadIds(query.newBlockQuery(start, count), cachingOptions);
      }
    });
  }

  /**
   * Looked up on each call instead of being cached, so it always uses the current OA's contents
   * module.
   */
  private ContentsModule getContentsModule() {
    return getOA().contents();
  }

  private Request createContentRequest(ContentQuery query) {
    // For an owner type with raw value "region" and id "123" the path ends in
    // "region/123/content", followed by the query's own parameters.
    UriBuilder uriBuilder = getBaseUriBuilder().appendPath(query.getOwnerType().mRawValue).appendPath(query.getId()).appendPath("content");
    query.appendAsParams(uriBuilder);
    return createHttpGet(uriBuilder);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    // Background update policy with a max-stale value of 900.
    return CachingOptions.builder().policy(CachingOptions.Policy.UPDATE_BACKGROUND).maxStale(900).build();
  }

  /**
   * Implementation of {@link com.zendelix.sdk.CommunityModule.DataSource} for remote access.
   */
  private class RemoteDataSource implements DataSource {

    /**
     * `next` is not used here because this source is the last step in the chain.
     */
    @Override
    public BaseRequest<IdListResponse> loadIds(final DataSource next, final ContentQuery query, final CachingOptions cachingOptions) {
      // If the owner id is not a number, skip the request and return an empty result
      if (!query.getId().matches("[0-9]+")) {
        return new ResultRequest<>((IdListResponse) null);
      }

      Request request = createContentRequest(query);
      // The response is parsed as a list of answers, and the single-result wrapper reduces that
      // list to one answer.
      final BaseRequest<List<IdListAnswer>> baseRequest = createBaseRequest(request, new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, cachingOptions);
      BaseRequest<IdListAnswer> singleRequest = RequestFactory.createSingleResultRequest(baseRequest);
      // The transform returns the answer object itself as the `IdListResponse`, with no copy or
      // conversion.
      return new TransformRequest<IdListAnswer, IdListResponse>(singleRequest) {
        @Override
        public IdListResponse to(IdListAnswer answer) {
          return answer;
        }
      };
    }
  }
}
