/*
 * Reads the platform's shared lists under platformdata. uri builds the path from its segments, and
 * list sends one GET and parses the contents of the answer as a list of the requested type. Only
 * lookupKnowledgePageSnippet takes caching options; the other loaders pass none. iconFontIconUrl
 * only builds a URL and sends no request. It writes the colour as eight hex digits, so opaque red
 * 0xFFFF0000, an Int of -65536, becomes ffff0000.
 */
package com.zendelix.sdk.api.platformdata

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.UriBuilder

/**
 * The platform's shared data (`platformdata/...`): tags and edit views of a category, waypoint
 * icons, signpost parts, favoured sports, knowledge pages, icon-font icons and coordinate forms.
 */
class PlatformDataApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration) {

    /**
     * The cache answers at once, and the network is asked when the data is missing or older than
     * 24 * 60 * 60 = 86,400 seconds, which is one day.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(24 * 60 * 60).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    /**
     * Each vararg segment is appended in order, so uri("signpost", "poles") gives
     * platformdata/signpost/poles.
     */
    private fun uri(vararg path: String): UriBuilder = getBaseUriBuilder().appendPath("platformdata").apply { path.forEach { appendPath(it) } }

    /**
     * Inline with a reified T, so the anonymous TypeReference carries the element type at run
     * time; a plain generic parameter would be lost to erasure.
     */
    private inline fun <reified T> list(uri: UriBuilder, options: CachingOptions? = null): BaseRequest<List<T>> =
        createBaseRequest(createHttpGet(uri), object : TypeReference<Response<ContentsAnswer<T>, T>>() {}, options)

    /**
     * The category is sent as a query parameter; the views of a category are fetched the same way.
     */
    fun loadTags(category: String): BaseRequest<List<TagGroup>> = list(uri("tags").appendQueryParameter("category", category))

    fun loadResolvableViews(category: String): BaseRequest<List<ResolvableView>> = list(uri("views").appendQueryParameter("category", category))

    fun loadWaypointIcons(): BaseRequest<List<WaypointIcon>> = list(uri("waypointicons"))

    /**
     * The four signpost lists share one element type and differ only in their last path segment.
     */
    fun loadPoles(): BaseRequest<List<PlatformDataObject>> = list(uri("signpost", "poles"))
    fun loadMountings(): BaseRequest<List<PlatformDataObject>> = list(uri("signpost", "mountings"))
    fun loadFootings(): BaseRequest<List<PlatformDataObject>> = list(uri("signpost", "footings"))
    fun loadReachabilities(): BaseRequest<List<PlatformDataObject>> = list(uri("signpost", "reachabilities"))

    fun loadFavoredSports(): BaseRequest<List<CategoryTree>> = list(uri("favoredsports"))

    /** The knowledge page of this name; null when there is none. */
    @JvmOverloads
    fun lookupKnowledgePageSnippet(name: String, cachingOptions: CachingOptions? = null): BaseRequest<KnowledgePageSnippet> =
        RequestFactory.createSingleResultRequest(list<KnowledgePageSnippet>(uri("knowledgepage").appendQueryParameter("name", name), cachingOptions))

    /** The point in the other forms the platform writes coordinates in. */
    fun convertCoordinate(point: ApiLocation): BaseRequest<List<CoordinatesItem>> =
        list(uri("coordinates").appendQueryParameter("point", "${point.latitude},${point.longitude}"))

    /** The URL of the icon's PNG. */
    fun iconFontIconUrl(query: IconFontIconQuery): String =
        uri("icons", query.name + ".png")
            .appendQueryParameter("color", query.color?.let { String.format("%08x", it) })
            .appendQueryParameter("density", query.densityString)
            .build().toString()
}
