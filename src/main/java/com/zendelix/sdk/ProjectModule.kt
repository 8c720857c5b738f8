/*
 * Declares the requests for the project's discover page, content types and baskets. Every request
 * comes in one form without and one with CachingOptions, which may be null. Basket ids arrive as
 * an IdListResponse, one block of ids with the total count when known; basket snippets and full
 * baskets arrive as a PageableRequest, which runs as one list or gives a Pager of a chosen page
 * size.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.DiscoverPage

/**
 * The project's own data: its discover page, content types and baskets.
 */
@JvmSuppressWildcards
interface ProjectModule : BaseModule {
    fun discoverPage(): BaseRequest<DiscoverPage>
    fun discoverPage(cachingOptions: CachingOptions?): BaseRequest<DiscoverPage>
    fun contentTypes(): BaseRequest<List<ContentType>>
    fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>>
    fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse>
    fun loadBasketIds(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet>
    fun loadBasketSnippets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet>
    fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket>
    fun loadBaskets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<Basket>
}
