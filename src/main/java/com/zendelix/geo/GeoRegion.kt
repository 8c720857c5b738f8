package com.zendelix.geo

import android.location.Location

/**
 * A latitude/longitude box; its corners and center are made by the given factory.
 */
class GeoRegion(locationFactory: ILocationFactory, north: Double, south: Double, east: Double, west: Double) {
    val northWest: Location = locationFactory.createLocation(north, west)
    val southEast: Location = locationFactory.createLocation(south, east)
    val center: Location = locationFactory.createLocation((north + south) / 2, (east + west) / 2)
}
