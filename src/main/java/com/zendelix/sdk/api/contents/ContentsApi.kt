package com.zendelix.sdk.api.contents

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.ContentsModule
import com.zendelix.sdk.OABase
import com.zendelix.sdk.OA
import com.zendelix.sdk.ObjectCacheDataSource
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.related.RelatedApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.DbJson
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Objects by id from `contents/{ids}`, in blocks of [Constants.ooiRequestBlockSize], in the order
 * asked; ids the server does not know are left out.
 */
class ContentsApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), ContentsModule {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(15 * 60).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    private inline fun <reified T> load(ids: List<String>, display: DisplayOption, options: CachingOptions?): BaseRequest<List<T>> =
        createBaseRequest(ids.chunked(Constants.ooiRequestBlockSize(display)).map { block ->
            createHttpGet(getBaseUriBuilder().appendPath("contents").appendPath(block.joinToString(","))
                .appendQueryParameter("display", display.mRawValue))
        }, object : TypeReference<Response<ContentsAnswer<T>, T>>() {}, options)

    private inline fun <reified T> snippets(ids: List<String>, options: CachingOptions?) = load<T>(ids, DisplayOption.SNIPPET, options)

    /**
     * With an [ObjectCacheDataSource] configured, the snippets first tell each object's version
     * (its last modification); objects cached in that version come from the cache, the others
     * from the server, and these go into the cache.
     */
    private inline fun <reified T : OoiDetailed> verbose(ids: List<String>, options: CachingOptions?): BaseRequest<List<T>> {
        val cache = configuration.objectCacheDataSource ?: return load(ids, DisplayOption.VERBOSE, options)
        return load<OoiSnippet>(ids, DisplayOption.SNIPPET, options).chain { snippets ->
            val versions = snippets.map { ObjectCacheDataSource.Id(it.id, it.meta?.timestamp?.lastModifiedAt) }
            val cached = cache.loadObjects(versions, options).mapNotNull { it.data as? T }.associateBy { it.id }
            load<T>(snippets.map { it.id }.filter { it !in cached }, DisplayOption.VERBOSE, options).transform { loaded ->
                cache.cacheObjects(loaded.map { ObjectCacheDataSource.Object(it, it.meta?.timestamp?.lastModifiedAt) }, options)
                val byId = cached + loaded.associateBy { it.id }
                snippets.mapNotNull { byId[it.id] }
            }
        }
    }

    override fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet> = RequestFactory.createSingleResultRequest(loadOoiSnippets(listOf(id)))
    override fun loadOoiSnippets(ids: List<String>) = loadOoiSnippets(ids, null)
    override fun loadOoiSnippets(ids: List<String>, cachingOptions: CachingOptions?) = snippets<OoiSnippet>(ids, cachingOptions)
    override fun loadOoi(id: String): BaseRequest<OoiDetailed> = loadOoi(id, null, null)
    override fun loadOoi(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> =
        RequestFactory.createSingleResultRequest(loadOois(listOf(id), cachingOptions))
    /** An object made on this device and not synced yet (a local id) is only there: it comes from its repositories. */
    override fun loadOois(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> {
        val device = ids.filter { SyncUtils.isLocalId(it) }
        val own = (oa as? OA)?.takeIf { device.isNotEmpty() }?.let { RepositoryManager.instance(it.context) } ?: return verbose(ids, cachingOptions)
        val rest = ids - device.toSet()
        return (if (rest.isEmpty()) RequestFactory.createResultRequest(emptyList()) else verbose<OoiDetailed>(rest, cachingOptions)).transform { loaded ->
            ids.mapNotNull { id -> loaded.firstOrNull { it.id == id } ?: own.findOwn(id)?.let { DbJson().fromJson(it.json, OoiDetailed::class.java) } }
        }
    }
    override fun loadTourSnippets(ids: List<String>, cachingOptions: CachingOptions?) = snippets<TourSnippet>(ids, cachingOptions)
    override fun loadTours(ids: List<String>, cachingOptions: CachingOptions?) = verbose<Tour>(ids, cachingOptions)
    override fun loadConditionSnippets(ids: List<String>, cachingOptions: CachingOptions?) = snippets<ConditionSnippet>(ids, cachingOptions)
    override fun loadConditions(ids: List<String>, cachingOptions: CachingOptions?) = verbose<Condition>(ids, cachingOptions)
    override fun loadCommentSnippets(ids: List<String>, cachingOptions: CachingOptions?) = snippets<CommentSnippet>(ids, cachingOptions)
    override fun loadComments(ids: List<String>, cachingOptions: CachingOptions?) = verbose<Comment>(ids, cachingOptions)
    override fun loadBasketSnippets(ids: List<String>, cachingOptions: CachingOptions?) = snippets<BasketSnippet>(ids, cachingOptions)
    override fun loadBaskets(ids: List<String>, cachingOptions: CachingOptions?) = verbose<Basket>(ids, cachingOptions)
    override fun loadRegionSnippets(ids: List<String>) = snippets<RegionSnippet>(ids, null)
    override fun loadUsers(ids: List<String>) = verbose<User>(ids, null)
    override fun loadAvalancheReportSnippets(ids: List<String>, cachingOptions: CachingOptions?) = snippets<AvalancheReportSnippet>(ids, cachingOptions)
    override fun loadAvalancheReports(ids: List<String>) = loadAvalancheReports(ids, null)
    override fun loadAvalancheReports(ids: List<String>, cachingOptions: CachingOptions?) = verbose<AvalancheReport>(ids, cachingOptions)

    override fun availability(): ContentsModule.AvailabilityModule = AvailabilityApi()
    override fun related(): ContentsModule.RelatedModule = RelatedApi(oa, configuration)

    /** The bookable days of an object from `contents/{id}/availability`. */
    private inner class AvailabilityApi : ContentsModule.AvailabilityModule {
        override var configuration: Configuration
            get() = this@ContentsApi.configuration
            set(value) { this@ContentsApi.configuration = value }
        override val defaultCachingOptions: CachingOptions get() = this@ContentsApi.defaultCachingOptions

        override fun loadAvailabilities(id: String, type: OoiType?): BaseRequest<List<Availability>> =
            createBaseRequest(createHttpGet(getBaseUriBuilder().appendPath("contents").appendPath(id).appendPath("availability")
                .appendQueryParameter("type", type?.mRawValue)),
                object : TypeReference<Response<ContentsAnswer<Availability>, Availability>>() {}, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
    }
}
