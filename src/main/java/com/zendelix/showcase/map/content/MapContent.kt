package com.zendelix.showcase.map.content

import com.zendelix.showcase.map.geojson.SnippetLayerManager

/**
 * The content the map shows on its own, whatever module is open: buddy beacons (as POIs), My Map
 * (as routes), avalanche reports and the areas of downloaded offline maps (as regions).
 */
class MapContent : SnippetLayerManager() {

    /**
     * True while a changed layer waits for its features to be built (see prepareLayers).
     */
    val isReady: Boolean
        get() = !isPrepared

    override fun newBuilder(): Action = Action(this)

    /**
     * A change of the content; each clear removes everything of its kind that was there when the
     * action was made.
     */
    class Action(target: MapContent) : SnippetLayerManager.Builder(target) {

        fun clearBuddyBeacons(): Action = apply { excludePoiIds() }

        fun clearMyMap(): Action = apply { excludeRouteIds() }

        fun clearAvalanches(): Action = apply { excludeAvalancheIds() }

        fun clearOfflineMaps(): Action = apply { excludeRegionIds() }
    }
}
