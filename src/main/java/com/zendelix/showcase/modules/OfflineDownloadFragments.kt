/*
 * Builds the downloads module and the data source behind it. newInstance picks the title by
 * OfflineContentType and hands MapListModuleFragment a snippet list fed by
 * OfflineDownloadsDataSource. The data source decides by the type's name. For MAP, both ids and
 * snippets come from the saved offline map snippets. For any other type, ids come from the user's
 * own repositories, kept only when a local offline map exists for them, and snippets load through
 * the base class.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.IntentFilter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.offline.content.OfflineContentType

/** The downloads screens: the user's objects inside a saved map area (OOI), or the saved map areas (MAP). */
object OfflineDownloadFragments {

    /**
     * Only OOI gets the content title; every other type gets the maps title.
     */
    @JvmStatic
    fun newInstance(context: Context, type: OfflineContentType): ModuleFragment = MapListModuleFragment.newInstance(
        context.getString(if (type == OfflineContentType.OOI) R.string.offline_downloads_content else R.string.offline_downloads_maps),
        false,
        arrayOf(MapListModuleFragment.NavigationItem.LIST, MapListModuleFragment.NavigationItem.MAP),
        SnippetListFragment.newInstance().setDataSource(OfflineDownloadsDataSource(type.name))
    )
}

/** The downloads of one [OfflineContentType] (its name), read from the offline maps on this device. */
class OfflineDownloadsDataSource(private val contentType: String) : OoiDataSource(SnippetDataSourceType.OFFLINE_MAPS, contentType) {

    /** The saved maps change when the offline maps data is recomputed (after a download, say). */
    override fun pagerSource(): Array<IntentFilter> = arrayOf(IntentFilter("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))

    override fun ids(oa: OAX, cachingOptions: CachingOptions?): BaseRequest<List<String>> = oa.util().block<List<String>> {
        // Any name other than MAP takes the repository path.
        if (contentType == OfflineContentType.MAP.name) {
            savedMaps(oa.context).map { it.id }
        } else {
            val manager = RepositoryManager.instance(oa.context)
            // Each own repository is queried by its type with sync(), and a null result counts as
            // empty. An id found in two repositories stays twice in the list.
            manager.ownRepositories().flatMap { manager.loadIds(RepositoryQuery(it.type)).sync().orEmpty() }
                .filter { OfflineMapsLiveData.localOfflineMapIdForOoi(oa.context, it) != null }
        }
    }

    /**
     * For MAP, the snippets are the same saved maps filtered by the requested ids, returned
     * directly as a result request.
     */
    override fun snippets(oa: OAX, ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>> =
        if (contentType == OfflineContentType.MAP.name) RequestFactory.createResultRequest(savedMaps(oa.context).filter { it.id in ids })
        else super.snippets(oa, ids, cachingOptions)

    /**
     * Empty when there is no live data for the context or it has no value yet. Only OtherSnippet
     * entries with OfflineMapSnippetData and a local map id are kept.
     */
    private fun savedMaps(context: Context): List<OoiSnippet> =
        OfflineMapsLiveData.instanceFor(context)?.value?.offlineMapSnippets.orEmpty()
            .filter { ((it as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId != null }
}
