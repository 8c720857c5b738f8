package com.zendelix.showcase.content.snippet.datasource

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.community.ContentQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.DbJson
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform

/**
 * Where a list of objects comes from. Each kind yields the ids of its list; the objects of a page
 * are then loaded by id through the contents module, as snippets or in full. It travels in a
 * Bundle: its kind, [limit] and payload (a query, ids, ...) are written as JSON.
 */
abstract class OoiDataSource protected constructor(
    val type: SnippetDataSourceType,
    private val payload: Any,
) : Parcelable {

    enum class SnippetDataSourceType {
        FILTER, CONTENT_QUERY, RELATED_QUERY, REPOSITORY_QUERY, FLAGS, AVALANCHE_REPORTS, PROJECT_BASKETS,
        IMAGES, ID_LIST, STRING, OFFLINE_MAPS
    }

    /** At most this many objects; -1 for no limit. */
    var limit: Int = -1

    /** The ids of the list, in order. */
    protected abstract fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>>

    /** Broadcasts after which the list reloads. */
    open fun pagerSource(): Array<IntentFilter>? = null

    /** Readies a source restored from arguments for a new list. */
    open fun prepare() {}

    /** Whether objects can be taken out of ([delete]) or put back into ([restore]) the list. */
    open fun canChange(): Boolean = false

    open fun delete(oa: OAX, ids: List<String>): BaseRequest<*> = RequestFactory.createResultRequest(ids)

    open fun restore(oa: OAX, ids: List<String>): BaseRequest<*> = RequestFactory.createResultRequest(ids)

    @JvmName("loadSnippets")
    fun load(oa: OAX, pageSize: Int, cachingOptions: CachingOptions?, listener: (Pager<OoiSnippet>?) -> Unit) =
        listener(pager(oa, pageSize, cachingOptions) { snippets(oa, it, cachingOptions) })

    /** The snippets of these ids; a source of objects kept on this device gives its own. */
    protected open fun snippets(oa: OAX, ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>> =
        oa.contents().loadOoiSnippets(ids, cachingOptions)

    fun load(oa: OAX, pageSize: Int, cachingOptions: CachingOptions?, listener: (Pager<OoiDetailed>?) -> Unit) =
        listener(pager(oa, pageSize, cachingOptions) { oa.contents().loadOois(it, cachingOptions) })

    private fun <T : Identifiable> pager(
        oa: OAX, pageSize: Int, cachingOptions: CachingOptions?, objects: (List<String>) -> BaseRequest<List<T>>,
    ): Pager<T> = Pager(pageSize, limit, -1, pageSize, { objects(it) }, Pager.createIdProvider(ids(oa, cachingOptions)))

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(javaClass.name)
        dest.writeInt(limit)
        dest.writeString(payload.javaClass.name)
        dest.writeString(ObjectMappers.getSharedMapper().writeValueAsString(payload))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OoiDataSource> {
            override fun createFromParcel(source: Parcel): OoiDataSource {
                val type = Class.forName(source.readString()!!)
                val limit = source.readInt()
                val payloadType = Class.forName(source.readString()!!)
                val payload = ObjectMappers.getSharedMapper().readValue(source.readString(), payloadType)
                val constructor = type.declaredConstructors.first {
                    it.parameterTypes.size == 1 && it.parameterTypes[0].isAssignableFrom(payloadType)
                }
                constructor.isAccessible = true
                return (constructor.newInstance(payload) as OoiDataSource).also { it.limit = limit }
            }

            override fun newArray(size: Int): Array<OoiDataSource?> = arrayOfNulls(size)
        }
    }
}

/** Objects that match a search filter. */
class FilterDataSource(val filter: FilterQueryX) : OoiDataSource(SnippetDataSourceType.FILTER, filter) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        oa.filterX().findIds(filter, cachingOptions).transform { answer -> answer.ids }
}

/** A fixed list of ids. */
class IdListDataSource(private val ids: List<String>) : OoiDataSource(SnippetDataSourceType.ID_LIST, ArrayList(ids)) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        RequestFactory.createResultRequest(ids)
}

/** The images of an object, loaded by their ids. */
class ImageListDataSource private constructor(private val ids: ArrayList<String>) : OoiDataSource(SnippetDataSourceType.IMAGES, ids) {
    constructor(images: List<Image>) : this(ArrayList(images.map { it.id }))

    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> = RequestFactory.createResultRequest(ids)
}

/** The items of the user's basket with this id. */
class StringDataSource(private val basketId: String) : OoiDataSource(SnippetDataSourceType.STRING, basketId) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        RepositoryManager.instance(oa.context).baskets.load(basketId).transform { basket -> basket.items.orEmpty().map { it.id } }

    override fun pagerSource(): Array<IntentFilter> = arrayOf(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, basketId))

    override fun canChange() = true

    override fun delete(oa: OAX, ids: List<String>): BaseRequest<*> =
        RepositoryManager.instance(oa.context).baskets.updateItems(basketId, BasketsRepository.Utils.BasketOp.REMOVE, *ids.toTypedArray())

    override fun restore(oa: OAX, ids: List<String>): BaseRequest<*> =
        RepositoryManager.instance(oa.context).baskets.updateItems(basketId, BasketsRepository.Utils.BasketOp.ADD, *ids.toTypedArray())
}

/** Content of the community (tours, conditions, ... of an author or organization). */
class ContentQueryDataSource(private val query: ContentQuery) : OoiDataSource(SnippetDataSourceType.CONTENT_QUERY, query) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        oa.community().loadIds(query, cachingOptions).transform { answer -> answer.ids }
}

/** Content related to one object. */
class RelatedQueryDataSource(private val query: RelatedQuery) : OoiDataSource(SnippetDataSourceType.RELATED_QUERY, query) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        oa.contents().related().findIds(query, cachingOptions).transform { answer -> answer.ids }

    /** Reloaded when a comment is saved, synced or deleted, so an own review shows once the server has it. */
    override fun pagerSource(): Array<IntentFilter> = arrayOf(
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
    )
}

/** The user's own content as the repositories hold it (reloaded when a sync brings new objects). */
class RepositoryQueryDataSource(private val query: RepositoryQuery) : OoiDataSource(SnippetDataSourceType.REPOSITORY_QUERY, query) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        RepositoryManager.instance(oa.context).loadIds(query)

    override fun canChange() = true

    /**
     * Own objects as the repositories hold them (one not synced yet is on this device only, one
     * deleted here too when the query selects it), the others from the server. Followed buddies show as buddy beacon snippets carrying their latest position.
     */
    override fun snippets(oa: OAX, ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>> =
        if (query !is BuddyBeaconRepositoryQuery) oa.util().block {
            ids.mapNotNull { id -> RepositoryManager.instance(oa.context).findOwn(id, true)?.let { DbJson().fromJson(it.snippetJson, OoiSnippet::class.java) } }
        }.chain { own ->
            val rest = ids.filter { id -> own.none { it.id == id } }
            (if (rest.isEmpty()) RequestFactory.createResultRequest(emptyList()) else super.snippets(oa, rest, cachingOptions))
                .transform { loaded -> ids.mapNotNull { id -> (own + loaded).firstOrNull { it.id == id } } }
        }
        else super.snippets(oa, ids, cachingOptions).chain { buddies ->
            RepositoryManager.instance(oa.context).buddyBeacon.loadBuddyBeacons(query).transform { beacons ->
                buddies.map { buddy ->
                    val beacon = beacons.firstOrNull { it.id == buddy.id }
                    OtherSnippet.Builder().id(buddy.id).title(buddy.title).point(beacon?.message?.point ?: buddy.point)
                        .data(BuddyBeaconSnippetData.builder().buddyBeacon(beacon).build()).build() as OoiSnippet
                }
            }
        }

    override fun delete(oa: OAX, ids: List<String>): BaseRequest<*> =
        RepositoryManager.instance(oa.context).getRepository(query).deleteByIds(ids)

    override fun restore(oa: OAX, ids: List<String>): BaseRequest<*> =
        RepositoryManager.instance(oa.context).getRepository(query).restoreByIds(ids)

    override fun pagerSource(): Array<IntentFilter> = arrayOf(
        Repository.Broadcast.createCreateIntentFilterFor(query.type, "*"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
    )
}

/** The user's bookmarked content (the default list) and/or own synced tours. */
class FlagsDataSource private constructor(private val flags: BooleanArray) : OoiDataSource(SnippetDataSourceType.FLAGS, flags) {
    constructor(bookmarked: Boolean, synced: Boolean) : this(booleanArrayOf(bookmarked, synced))

    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> {
        val repositories = RepositoryManager.instance(oa.context)
        val bookmarked = if (flags[0]) repositories.baskets.load(BasketsRepository.BasketId.DEFAULT.localId)
            .transform { basket -> basket.items.orEmpty().map { it.id } } else RequestFactory.createResultRequest(emptyList())
        return bookmarked.chain { ids ->
            if (flags[1]) repositories.loadIds(ToursRepositoryQuery.builder().build()).transform { tours -> (ids + tours).distinct() }
            else RequestFactory.createResultRequest(ids)
        }
    }
}

/** Avalanche reports of a region or area. */
class AvalancheReportDataSource(private val query: AvalancheReportQuery) : OoiDataSource(SnippetDataSourceType.AVALANCHE_REPORTS, query) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        oa.avalancheReport().loadAvalancheReportIds(query, cachingOptions).transform { answer -> answer.ids }
}

/** The project's public lists. */
class ProjectBasketsDataSource(private val query: ProjectBasketsQuery) : OoiDataSource(SnippetDataSourceType.PROJECT_BASKETS, query) {
    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> =
        oa.project().loadBasketIds(query, cachingOptions).transform { answer -> answer.ids }
}
