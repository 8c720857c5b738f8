package com.zendelix.core.geo

import kotlin.math.cos

/**
 * A latitude/longitude rectangle.
 */
class Bounds(val south: Double, val west: Double, val north: Double, val east: Double) {

    /**
     * The rectangle widened by the metres on every side (one degree of latitude is about
     * 111.32 km; a degree of longitude shrinks with the cosine of the latitude).
     */
    fun expand(meters: Double): Bounds {
        val dLat = meters / METERS_PER_DEGREE
        val maxLat = maxOf(Math.abs(south), Math.abs(north)).coerceAtMost(89.0)
        val dLon = meters / (METERS_PER_DEGREE * cos(Math.toRadians(maxLat)))
        return Bounds((south - dLat).coerceAtLeast(-90.0), west - dLon, (north + dLat).coerceAtMost(90.0), east + dLon)
    }

    companion object {
        private const val METERS_PER_DEGREE = 111_320.0
    }
}
