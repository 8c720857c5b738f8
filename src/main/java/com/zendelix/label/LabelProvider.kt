package com.zendelix.label

import com.zendelix.core.geo.Bounds
import com.zendelix.height.TileStore
import java.util.Locale

/**
 * The place names Skyline writes on the horizon: per tile, the place at the tile's centre from the
 * reverse geocoder. The tiles are Skyline's feature database.
 */
class LabelProvider private constructor() : TileStore("label") {

    override fun request(south: Int, west: Int): String =
        String.format(Locale.ROOT, "/reverse?format=json&lat=%.1f&lon=%.1f", south + 0.5, west + 0.5)

    companion object {
        private val instance = LabelProvider()

        @JvmStatic
        fun getInstance(): LabelProvider = instance

        @JvmStatic
        fun getTileNamesForRectangle(bounds: Bounds): Set<String> = tileNames(bounds)
    }
}
