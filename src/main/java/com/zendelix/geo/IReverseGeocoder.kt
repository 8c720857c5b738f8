package com.zendelix.geo

import android.location.Location

/**
 * Interface resolving a [Location] to a [GeoAddress]. You will usually call this method off the
 * UI thread!
 */
interface IReverseGeocoder {
    /**
     * Returns a [GeoAddress] for the given [Location].
     *
     * @param location       Location
     * @param radiusInMeters Radius for the search around the location (unused so far)
     *
     * @return a [GeoAddress] or `null`
     */
    fun resolve(location: Location, radiusInMeters: Int): GeoAddress?
}
