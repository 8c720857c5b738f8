/*
 * Answers related-content queries for an object: it finds the ids of related items, then pages
 * through full objects or snippets built from those ids. Id lookups first go to a related data
 * source from the configuration when one is set, and fall back to a remote source that calls the
 * HTTP endpoint. The two paged methods share one pattern: they fetch the ids one block at a time
 * through findIds, and each block of ids is loaded through the contents module. Caching options
 * pass unchanged through every step.
 */
package com.zendelix.sdk.api.contents.related;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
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
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;

import okhttp3.Request;

public class RelatedApi extends BaseApi implements ContentsModule.RelatedModule {

    private final ContentsModule.RelatedModule.DataSource mRemoteDataSource = new RemoteDataSource();

    public RelatedApi(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<IdListResponse> findIds(final RelatedQuery query) {
        return findIds(query, null);
    }

    @Override
    public PageableRequest<OoiDetailed> findOois(final RelatedQuery query) {
        return findOois(query, null);
    }

    @Override
    public PageableRequest<OoiSnippet> findOoiSnippets(final RelatedQuery query) {
        return findOoiSnippets(query, null);
    }

    @Override
    public BaseRequest<IdListResponse> findIds(final RelatedQuery query, final CachingOptions cachingOptions) {
        ContentsModule.DataSource contentsDataSource = getConfiguration().getContentsDataSource();
        // Both links are null-checked, so a configuration with no contents data source, or one
        // with no related data source, goes straight to the remote source.
        ContentsModule.RelatedModule.DataSource dataSource = contentsDataSource != null ? contentsDataSource.getRelatedDataSource() : null;
        if (dataSource != null) {
            // The configured source gets the remote source as its parent, so it may hand the query
            // on to it.
            BaseRequest<IdListResponse> response = dataSource.loadIds(mRemoteDataSource, query, cachingOptions);
            return new ChainedOptionalRequest<IdListResponse, IdListResponse>(response) {
                @Override
                public BaseRequest<IdListResponse> with(IdListResponse parentResult) {
                    // A null result from the configured source counts as a miss, and the same
                    // query and caching options are then sent to the remote source with no parent.
                    if (parentResult == null) {
                        return mRemoteDataSource.loadIds(null, query, cachingOptions);
                    } else {
                        // A non-null result is wrapped as an already-finished request, so no
                        // remote call is made.
                        return RequestFactory.createResultRequest(parentResult);
                    }
                }
            };
        } else {
            return mRemoteDataSource.loadIds(null, query, cachingOptions);
        }
    }

    @Override
    public PageableRequest<OoiDetailed> findOois(final RelatedQuery query, final CachingOptions cachingOptions) {
        // The query's count is the total to page over. Each block is fetched by copying the query
        // with the block size and position as its count and startIndex, and the ids that come back
        // are then turned into detailed objects.
        return RequestFactory.createChainedPagerRequest(
                query.getCount(),
                blockIds -> getContentsModule().loadOois(blockIds, cachingOptions),
                (blockSize, position) -> findIds(query.newBlockQuery(blockSize, position), cachingOptions));
    }

    @Override
    public PageableRequest<OoiSnippet> findOoiSnippets(final RelatedQuery query, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
                query.getCount(),
                blockIds -> getContentsModule().loadOoiSnippets(blockIds, cachingOptions),
                (blockSize, position) -> findIds(query.newBlockQuery(blockSize, position), cachingOptions));
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Data may be up to 900 stale under maxStale, and the UPDATE_BACKGROUND policy is used.
        return CachingOptions.builder()
                .maxStale(900)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
    }

    /**
     * Convenience method for easier access.
     */
    private ContentsModule getContentsModule() {
        return getOA().contents();
    }

    private Request createRelatedContentRequest(final RelatedQuery query) {
        // The request path is contents/{id}/related under the base URI, and the query's parameters
        // are added as URL query parameters.
        final UriBuilder uriBuilder = getBaseUriBuilder()
                .appendPath("contents").appendPath(query.mId).appendPath("related");

        return createHttpGet(query.appendAsParams(uriBuilder));
    }

    private class RemoteDataSource implements ContentsModule.RelatedModule.DataSource {

        @Override
        public BaseRequest<IdListResponse> loadIds(ContentsModule.RelatedModule.DataSource parent, final RelatedQuery query, final CachingOptions cachingOptions) {
            // Only numeric OOI identifiers are queried remotely
            if (query.mId.matches("[0-9]+")) {
                BaseRequest<List<IdListAnswer>> baseRequest = createBaseRequest(createRelatedContentRequest(query), new TypeReference<Response<IdListAnswer, IdListAnswer>>() {
                }, cachingOptions);

                // The parsed response holds a list of answers, and only a single IdListAnswer is
                // taken from it.
                BaseRequest<IdListAnswer> idListAnswerBaseRequest = RequestFactory.createSingleResultRequest(baseRequest);

                return new TransformRequest<IdListAnswer, IdListResponse>(idListAnswerBaseRequest) {
                    @Override
                    public IdListResponse to(IdListAnswer result) {
                        // An IdListAnswer is already an IdListResponse, so the answer is returned
                        // as it is.
                        return result;
                    }
                };
            } else {
                // An id with any non-digit, such as "a12", gives a finished request with a null
                // result and no network call.
                return new ResultRequest<>((IdListResponse) null);
            }
        }

    }

}
