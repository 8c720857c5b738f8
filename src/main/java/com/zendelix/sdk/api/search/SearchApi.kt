/*
 * Sends search GET requests under the "search" path of the API base URI, each decoded as a list of
 * its item type. The inline list helper captures the reified element type in a Jackson
 * TypeReference so the contents decode to T. suggest forces the UPDATE policy, while regions and
 * settings pass null options.
 */
package com.zendelix.sdk.api.search

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.UriBuilder

/** Suggestions while typing (`search/suggest`), regions in view (`search/regions`), search settings. */
class SearchApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration) {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(60 * 60).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    private inline fun <reified T> list(uri: UriBuilder, options: CachingOptions?): BaseRequest<List<T>> =
        createBaseRequest(createHttpGet(uri), object : TypeReference<Response<ContentsAnswer<T>, T>>() {}, options)

    private fun search(path: String) = getBaseUriBuilder().appendPath("search").appendPath(path)

    fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>> =
        list(query.appendAsParams(search("suggest")), CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())

    fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>> =
        list(search("regions").appendQueryParameter("area", query.boundingBox?.asFlatArray()?.joinToString(",")), null)

    fun loadSearchSettings(): BaseRequest<List<SearchSetting>> = list(search("settings"), null)
}
