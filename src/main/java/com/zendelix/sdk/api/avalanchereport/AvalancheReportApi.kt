/*
 * Builds avalanche report requests against the configured base URI. An ID lookup is a GET whose
 * query parameters come from an AvalancheReportQuery, and its result is narrowed to an
 * IdListResponse. The paged snippet and full-report loaders chain two providers: a pager asks the
 * ID provider for blocks of IDs and passes each block to the data provider. The caller's caching
 * options reach both the ID requests and the content requests. When callers give none, the class
 * offers defaults that allow 30 minutes of staleness with the UPDATE policy.
 */
package com.zendelix.sdk.api.avalanchereport

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.AvalancheReportModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Report IDs come from the "avalanche/regions" endpoint. Full objects are then loaded through
 * oa.contents() in ID blocks.
 */
internal class AvalancheReportApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), AvalancheReportModule {

    /**
     * Built anew on each access by the getter, so callers that build on the result never change a
     * shared instance; 30 * 60 gives 1800 seconds.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(30 * 60) // 30 minutes
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    override fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse> {
        // Passes null options on; the two-argument overload and createBaseRequest decide what null
        // means.
        return loadAvalancheReportIds(query, null)
    }

    override fun loadAvalancheReportIds(query: AvalancheReportQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        val request = createAvalancheRegionsRequest(query)

        // The response type reference has the same IdListAnswer for both type arguments, and
        // transform then casts the single result so the return type is IdListResponse.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                request,
                object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                options
            )
        ).transform { it as IdListResponse }
    }

    override fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet> {
        return loadAvalancheReportSnippets(query, null)
    }

    override fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet> {
        // query.count is handed to the pager as the total, while the providers below supply one
        // request per ID block and one per block's content.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            object : Pager.DataProvider<AvalancheReportSnippet> {
                override fun provideRequest(ids: List<String>): BaseRequest<List<AvalancheReportSnippet>> {
                    return oa.contents().loadAvalancheReportSnippets(ids, cachingOptions)
                }
            },
            object : Pager.IdProvider<IdListResponse> {
                override fun provideRequest(
                    blockSize: Int,
                    blockStartIndex: Int
                ): BaseRequest<IdListResponse> {
                    // Each block gets its own query derived from the caller's query, for example
                    // blockSize 50 and blockStartIndex 100 for the third block of 50.
                    return loadAvalancheReportIds(query.newBlockQuery(blockSize, blockStartIndex), cachingOptions)
                }
            }
        )
    }

    override fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport> {
        return loadAvalancheReports(query, null)
    }

    override fun loadAvalancheReports(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReport> {
        // Same chaining as the snippet loader; only the data provider differs, loading full
        // AvalancheReport objects for each ID block.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            object : Pager.DataProvider<AvalancheReport> {
                override fun provideRequest(ids: List<String>): BaseRequest<List<AvalancheReport>> {
                    return oa.contents().loadAvalancheReports(ids, cachingOptions)
                }
            },
            object : Pager.IdProvider<IdListResponse> {
                override fun provideRequest(
                    blockSize: Int,
                    blockStartIndex: Int
                ): BaseRequest<IdListResponse> {
                    return loadAvalancheReportIds(query.newBlockQuery(blockSize, blockStartIndex), cachingOptions)
                }
            }
        )
    }

    /**
     * The query adds its own parameters to a builder for "<base>/avalanche/regions".
     */
    private fun createAvalancheRegionsRequest(query: AvalancheReportQuery): Request {
        val builder = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("avalanche")
                .appendPath("regions")
        )

        return createHttpGet(builder)
    }

}
