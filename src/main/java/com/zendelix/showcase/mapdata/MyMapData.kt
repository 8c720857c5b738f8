package com.zendelix.showcase.mapdata

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.map.geojson.GeoJsonSourceType
import com.zendelix.showcase.map.geojson.MapFeature
import java.util.ArrayList
import java.util.HashMap

/**
 * Class that holds a list of [OoiDetailed]s and a [Map] of [MapFeature]s,
 * one entry for each ooi.
 *
 * @param oois A list of ooi detailed objects to group together
 */
class MyMapData(oois: List<OoiDetailed>? = emptyList()) {
    private val oois: List<OoiDetailed> = CollectionUtils.safeCopy(oois) ?: emptyList()
    private var cachedItems: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * Gets a [Map] of [OoiSnippet]s and their associated [MapFeature]s.
     * The map is built on the first call and cached afterwards.
     */
    fun asMapContentItems(context: Context): Map<OoiSnippet, List<MapFeature>> {
        // Built once and reused, regardless of the context passed on later calls.
        if (cachedItems == null) {
            val items = HashMap<OoiSnippet, List<MapFeature>>()

            for (ooi in oois) {
                var features: List<MapFeature>? = null

                // Only oois typed TOUR reach the Tour cast below.
                if (ooi.type === OoiType.TOUR) {
                    // Tours get their track features and their snippet features, only when both exist
                    val tourFeatures = FeatureFactory.createTourFeatures(context, ooi as Tour, GeoJsonSourceType.GEOJSON_MY_MAP)
                    val snippetFeatures = FeatureFactory.createSnippetFeatures(context, ooi)
                    if (tourFeatures != null && snippetFeatures != null) {
                        // Track features come first, so the lowest indexes in the IDs below belong
                        // to the track, and the snippet features follow.
                        features = tourFeatures + snippetFeatures
                    }
                } else {
                    features = FeatureFactory.createSnippetFeatures(context, ooi)
                }

                // A null result leaves the ooi out of the map. This includes a tour missing either
                // part.
                features?.let {
                    val modifiedFeatures: MutableList<MapFeature> = ArrayList<MapFeature>()

                    // Each ID is the ooi id plus the feature index, for example "t1_0" and "t1_1".
                    for (i in features.indices) {
                        modifiedFeatures.add(
                            features[i].newBuilder()
                                .setId(ooi.id + "_" + i)
                                .build()
                        )
                    }

                    // Keyed by the ooi's snippet, so a later ooi whose snippet equals an earlier
                    // one replaces that entry.
                    items[ooi.asSnippet()] = modifiedFeatures
                }
            }
            cachedItems = items
        }

        return cachedItems ?: HashMap()
    }
}
