/*
 * Makes a Location from coordinates; GeoRegion builds its corners and center this way.
 */
package com.zendelix.geo

import android.location.Location

interface ILocationFactory {
    fun createLocation(lat: Double, lon: Double): Location
}
