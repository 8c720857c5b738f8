package com.zendelix.showcase.mapdata

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.map.geojson.MapFeature
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects

/**
 * Class that holds a list of [AvalancheReportSnippet]s together with a [Map] of
 * the [MapFeature]s of each avalanche report snippet.
 *
 * @param avalancheReports A list of snippets to group together
 */
class AvalancheReportData(avalancheReports: List<AvalancheReportSnippet>? = emptyList()) {

    private val avalancheReports: List<AvalancheReportSnippet> = CollectionUtils.safeCopy(avalancheReports) ?: emptyList()
    private var cachedItems: Map<AvalancheReportSnippet, List<MapFeature>>? = null

    /**
     * Gets a [Map] of [AvalancheReportSnippet]s and their associated [MapFeature]s.
     * The map is built on the first call and cached afterwards.
     */
    fun asMapContentItems(context: Context): Map<AvalancheReportSnippet, List<MapFeature>> {
        // Built once and reused, so later calls return the same map even when given a different
        // context. Empty input caches an empty map.
        if (cachedItems == null) {
            val items = HashMap<AvalancheReportSnippet, List<MapFeature>>()
            for (snippet in avalancheReports) {
                FeatureFactory.createFeatures(context, snippet)?.let { features ->
                    val modifiedFeatures: MutableList<MapFeature> = ArrayList()
                    // Each ID is the snippet id plus the feature index. For example, snippet "42"
                    // with two features gives "42_0" and "42_1".
                    for (i in features.indices) {
                        modifiedFeatures.add(
                            features[i].newBuilder()
                                .setId("${snippet.id}_$i")
                                .build()
                        )
                    }
                    // Snippets whose features come back null get no entry. A later snippet equal
                    // to an earlier one replaces its entry.
                    items[snippet] = modifiedFeatures
                }
            }
            cachedItems = items
        }

        return cachedItems ?: HashMap()
    }

    @SuppressWarnings("SimplifiableIfStatement")
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null || javaClass != other.javaClass) {
            return false
        }

        val that = other as AvalancheReportData

        // Only the reports are compared, so equality does not depend on whether the cache has been
        // built.
        return avalancheReports == that.avalancheReports
    }

    /**
     * Hashes the same list that equals compares, which keeps the two consistent.
     */
    override fun hashCode(): Int {
        return Objects.hash(avalancheReports)
    }
}
