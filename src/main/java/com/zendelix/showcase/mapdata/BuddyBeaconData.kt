package com.zendelix.showcase.mapdata

import android.content.Context
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.map.geojson.MapFeature
import java.util.ArrayList
import java.util.HashMap

/**
 * Class that holds a list of [BuddyBeacon]s and a [Map] of [MapFeature]s, one entry for each buddy beacon.
 *
 * @param buddyBeacons A list of [BuddyBeacon]s
 */
class BuddyBeaconData(buddyBeacons: List<BuddyBeacon>? = emptyList()) {

    private val buddyBeacons: List<BuddyBeacon> = CollectionUtils.safeCopy(buddyBeacons) ?: emptyList()
    private var cachedItems: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * Gets a [Map] of [OoiSnippet]s created from the [BuddyBeacon]s and their associated [MapFeature]s.
     * The map is built on the first call and cached afterwards.
     */
    fun asMapContentItems(context: Context): Map<OoiSnippet, List<MapFeature>> {
        // Built once from the beacons given at construction. Later calls ignore the context they
        // pass.
        if (cachedItems == null) {
            val items = HashMap<OoiSnippet, List<MapFeature>>()
            for (beacon in buddyBeacons) {
                val snippet = OoiSnippetFactory.createSnippet(beacon)
                FeatureFactory.createFeatures(context, snippet)?.let { features ->
                    val modifiedFeatures: MutableList<MapFeature> = ArrayList<MapFeature>()
                    // Each ID adds the message date-time. For example, beacon "b7" gives
                    // "b7_0_<date-time>", or "b7_0_" when it is null. The same beacon with another
                    // message time therefore yields different IDs.
                    for (i in features.indices) {
                        modifiedFeatures.add(
                            features[i].newBuilder()
                                .setId(beacon.id + "_" + i + "_" +
                                           (beacon.message.getMessageDateTime() ?: ""))
                                .build()
                        )
                    }
                    // Keyed by the snippet made from the beacon. Beacons with null features are
                    // left out, and a later equal snippet replaces the earlier entry.
                    items[snippet] = modifiedFeatures
                }
            }
            cachedItems = items
        }

        return cachedItems ?: HashMap()
    }
}
