package com.zendelix.height

import com.zendelix.core.geo.Bounds
import java.util.Locale

/**
 * The terrain heights Skyline draws the horizon from: per tile, the elevations of an 11 x 11 grid
 * (every 0.1 degree), from the elevation service.
 */
class HeightProvider private constructor() : TileStore("height") {

    override fun request(south: Int, west: Int): String {
        val points = (0..10).flatMap { i -> (0..10).map { j -> String.format(Locale.ROOT, "%.1f,%.1f", south + i / 10.0, west + j / 10.0) } }
        return "/routingengine/elevation?locations=" + points.joinToString("%7C")
    }

    companion object {
        private val instance = HeightProvider()

        @JvmStatic
        fun getInstance(): HeightProvider = instance

        @JvmStatic
        fun getTileNamesForRectangle(bounds: Bounds): Set<String> = tileNames(bounds)
    }
}
