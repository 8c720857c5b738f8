package com.zendelix.geo

import android.location.Location

/**
 * Geo distance calculator utility which depends on the Android framework.
 */
object GeoCalculator {
    /**
     * Returns the distance between the first and second location.
     *
     * @param loc1 first location
     * @param loc2 second location
     */
    @JvmStatic
    fun pointToPoint(loc1: Location, loc2: Location): Double {
        val distanceCalculator = distance()
        return pointToPoint(distanceCalculator, loc1, loc2)
    }

    /**
     * Returns the area of the given bounds.
     *
     * @param bounds the bounds
     */
    @JvmStatic
    fun area(bounds: GeoRegion): Double {
        val distanceCalculator = distance()
        return area(distanceCalculator, bounds)
    }

    /**
     * Returns the estimated radius of the bounds defined by the given region.
     *
     * @param region the region
     */
    @JvmStatic
    fun radius(region: GeoRegion): Double {
        val distanceCalculator = distance()
        return radius(distanceCalculator, region)
    }

    @JvmStatic
    fun pointToPoint(distance: IDistanceCalculator, loc1: Location, loc2: Location): Double {
        return distance.pointToPoint(loc1, loc2)
    }

    @JvmStatic
    fun area(distance: IDistanceCalculator, bounds: GeoRegion): Double {
        // This is the product of the north edge width and the east edge height. If
        // both are 500 m, it returns 250000.
        val northEast = Location(bounds.northWest).apply { longitude = bounds.southEast.longitude }
        val widthNorth = distance.pointToPoint(bounds.northWest, northEast)
        val heightEast = distance.pointToPoint(northEast, bounds.southEast)
        return widthNorth * heightEast
    }

    @JvmStatic
    fun radius(distance: IDistanceCalculator, region: GeoRegion): Double {
        // Half of the northWest-to-southEast diagonal.
        return distance.pointToPoint(region.northWest, region.southEast) / 2
    }

    private fun distance(): IDistanceCalculator {
        return object : IDistanceCalculator {
            override fun pointToPoint(loc1: Location, loc2: Location): Double {
                // Invalid coordinates give Double.MAX_VALUE instead of throwing. area then
                // overflows to Infinity, and radius returns MAX_VALUE / 2.
                return if (isValid(loc1) && isValid(loc2)) loc1.distanceTo(loc2).toDouble() else java.lang.Double.MAX_VALUE
            }
        }
    }

    private fun isValid(location: Location): Boolean {
        // The bounds are inclusive. A NaN fails every comparison, so it counts as invalid.
        return location.latitude >= -90.0
                && location.latitude <= 90.0
                && location.longitude >= -180.0
                && location.longitude <= 180.0
    }

}
