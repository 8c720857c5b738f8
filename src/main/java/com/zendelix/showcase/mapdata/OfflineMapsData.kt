package com.zendelix.showcase.mapdata

import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.map.geojson.MapFeature
import com.zendelix.showcase.map.style.MapStyle
import java.util.Objects

class OfflineMapsData(
    private val selectedMap: MapStyle,
    val offlineMapSnippets: List<OoiSnippet>,
    private val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection,
) {

    private val downloadedOfflineMapSnippets: List<OoiSnippet>
        get() = offlineMapSnippets.filter { isMapDownloaded(it) }

    /**
     * Filled on the first call to asMapContentItems and never cleared. Inputs are fixed at
     * construction, so the cached colours and identifiers stay valid.
     */
    private var cachedItems: Map<OoiSnippet, List<MapFeature>>? = null

    fun asMapContentItems(): Map<OoiSnippet, List<MapFeature>> {
        if (cachedItems == null) {
            val selectedStyleName = selectedMap.base?.name

            // If both style names are null they compare equal, so the area is highlighted.
            cachedItems = offlineMapSnippets.filter { isMapDownloaded(it) }.mapNotNull { snippet ->
                val snippetBaseStyleName = ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.mapConfig?.name
                // Areas of the currently selected base map are highlighted, others are greyed out
                val mapFeatures = FeatureFactory.createMapFeatures(snippet,
                    if (snippetBaseStyleName != selectedStyleName) {
                        "#707070"
                    } else {
                        "#DC2017"
                    },
                    if (snippetBaseStyleName != selectedStyleName) 0.25f else 0.6f)
                if (mapFeatures != null) {
                    snippet to mapFeatures.mapIndexed { index, mapFeature ->
                        mapFeature.newBuilder().setIdentifier("${snippet.id}_${selectedStyleName}_${index}").build()
                    }
                } else {
                    // Snippets without features are left out of the map.
                    null
                }
            }.toMap()
        }

        return cachedItems ?: mutableMapOf()
    }

    fun findDownloadedMapsFor(templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
        // A snippet matches when it is an OFFLINE_MAP, has at least one bounding box intersecting
        // the given one, and has at least one local source pattern found in the URL. Download
        // state is not checked here.
        return offlineMapSnippets.filter { snippet ->
            ((snippet as? OtherSnippet)?.let {
                (it.data?.type == OtherSnippetData.Type.OFFLINE_MAP)
            } == true && ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.let { offlineMapData ->
                offlineMapData.offlineMap?.boundingBoxes?.find {
                    it.intersects(boundingBox)
                } != null && offlineMapData.localOfflineMapSourcesRegularExpressions?.find { pattern ->
                    pattern.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(templateUrl)
                } != null
            } == true)
        }
    }

    fun findMapRoyaltiesFor(templateUrl: String): List<MapRoyalty> {
        // Keys are case-insensitive regex patterns matched anywhere in the URL. The first matching
        // entry in iteration order wins, and no match gives an empty list.
        selectedMap.mapRoyalties.forEach {
            if (it.key.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(templateUrl)) {
                return it.value
            }
        }

        return listOf()
    }

    fun isOoiDownloaded(ooiId: String): Boolean {
        return offlineIdCollection.getMapId(ooiId)?.let {
            isMapDownloaded(it)
        } == true
    }

    fun isMapDownloaded(id: String): Boolean {
        return offlineMapSnippets.find { snippet -> snippet.id == id }?.let { isMapDownloaded(it) } == true
    }

    /**
     * A snippet counts as downloaded only when it has a localOfflineMapId.
     */
    private fun isMapDownloaded(snippet: OoiSnippet): Boolean {
        return (((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId != null)
    }

    fun mapsCount(downloaded: Boolean = true): Int {
        return (if (downloaded) {
            downloadedOfflineMapSnippets
        } else {
            offlineMapSnippets
        }).count()
    }

    fun asMaps(downloaded: Boolean = true): List<Definition> {
        return (if (downloaded) {
            downloadedOfflineMapSnippets
        } else {
            offlineMapSnippets
        }).mapNotNull { snippet ->
            if (!downloaded || isMapDownloaded(snippet)) {
                ((snippet as? OtherSnippet)?.let { otherSnippet ->
                    otherSnippet.bbox?.let { boundingBox ->
                        val offlineMapData = otherSnippet.data as? OfflineMapSnippetData
                        offlineMapData?.offlineMap?.mapConfig?.name?.let { name ->
                            offlineMapData.offlineMap?.mapConfig?.style?.let { style ->
                                Definition(name, style, boundingBox)
                            }
                        }
                    }
                })
            } else {
                null
            }
        }
    }

    fun localOfflineMapIdForOoi(ooiId: String): String? {
        return offlineIdCollection.getMapId(ooiId)?.let { mapId ->
            offlineMapSnippets.find { snippet -> snippet.id == mapId }
                ?.let {
                    ((it as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId
                }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality and hashCode use only offlineMapSnippets. Instances with different selectedMap
        // or offlineIdCollection still compare equal.
        if (javaClass != other?.javaClass) return false

        other as OfflineMapsData

        return offlineMapSnippets == other.offlineMapSnippets
    }

    override fun hashCode(): Int {
        return Objects.hash(offlineMapSnippets)
    }

    class Definition(
        val baseMapName: String,
        val baseMapStyleName: BaseMapStyle.Name,
        val bbox: BoundingBox,
    )

    companion object
}
