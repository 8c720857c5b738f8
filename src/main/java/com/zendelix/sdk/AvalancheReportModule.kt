/*
 * Declares the avalanche-report requests. A query yields either the matching ids in one request,
 * or the reports themselves as snippets or in full, through requests that page through the
 * results.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

/**
 * Avalanche reports of the regions a query selects.
 */
@JvmSuppressWildcards
interface AvalancheReportModule : BaseModule {
    /**
     * Each call comes in two forms: one without caching options, and one where they may be passed
     * or left null.
     */
    fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse>
    fun loadAvalancheReportIds(query: AvalancheReportQuery, options: CachingOptions?): BaseRequest<IdListResponse>
    fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet>
    fun loadAvalancheReportSnippets(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet>
    fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport>
    fun loadAvalancheReports(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport>
}
