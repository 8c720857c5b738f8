package com.zendelix.showcase.offline

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.map.style.UserMaps

/**
 * The map areas saved on the device (Mapbox offline regions) and their metadata: the JSON object
 * {"offline_map": the OfflineMap, "sources_regex": [patterns of the tile sources it holds]}.
 */
object OfflineMapUtils {

    /**
     * A region counts as an offline map once its download is complete.
     */
    @JvmStatic
    fun isOfflineMapStatus(status: OfflineRegionStatus): Boolean = status.isComplete

    @JvmStatic
    fun metadataOf(region: OfflineRegion): ObjectNode? = try {
        ObjectMappers.getSharedMapper().readTree(region.metadata) as? ObjectNode
    } catch (e: Exception) {
        null
    }

    /**
     * Deletes the device's regions with these ids (OfflineRegion.getID() as text); the saved maps reload after each.
     */
    @JvmStatic
    fun deleteOfflineMaps(context: Context, regionIds: Collection<String>) {
        if (regionIds.isEmpty()) return
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) {
                offlineRegions.filter { regionIds.contains(it.id.toString()) }.forEach { region ->
                    region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() { OfflineMapsLiveData.instanceFor(context)?.forceRefresh() }
                        override fun onError(error: String) {}
                    })
                }
            }

            override fun onError(error: String) {}
        })
    }

    /**
     * When the user's level fell, the saved maps of base maps the user may no longer open are
     * deleted; the callback runs when that is done (at once otherwise).
     */
    @JvmStatic
    fun <T> updateOfflineMaps(context: Context, userMaps: UserMaps, lastKnownUserLevel: Int, userLevel: Int, callback: (T?) -> Unit) {
        if (userLevel >= lastKnownUserLevel) {
            callback(null)
            return
        }
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) {
                val closed = offlineRegions.filter { region ->
                    val name = metadataOf(region)?.path("offline_map")?.path("mapConfig")?.path("name")?.asText(null)
                    val baseMap = name?.let { userMaps.getBaseMap(it) }
                    baseMap == null || !userMaps.hasAccess(baseMap.proFeature, baseMap.payFeature)
                }
                deleteOfflineMaps(context, closed.map { it.id.toString() })
                callback(null)
            }

            override fun onError(error: String) {
                callback(null)
            }
        })
    }

    /**
     * The list without the selected offline maps and without the other entries of the same maps.
     */
    @JvmStatic
    fun filterForOfflineMaps(snippets: List<OoiSnippet>, selected: Collection<OoiSnippet>): MutableList<OoiSnippet> {
        val selectedMapIds = selected.mapNotNull { offlineMapIdOf(it) }.toSet()
        return snippets.filter { it !in selected && offlineMapIdOf(it) !in selectedMapIds }.toMutableList()
    }

    private fun offlineMapIdOf(snippet: OoiSnippet): String? =
        ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.id
}
