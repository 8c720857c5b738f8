package com.zendelix.geocoding

import android.location.Location
import com.zendelix.geo.GeoAddress
import com.zendelix.geo.IReverseGeocoder

/** The last resort, offline: an address of the position alone, without a name. */
class BasicGeocoderSource : IReverseGeocoder {

    override fun resolve(location: Location, radiusInMeters: Int): GeoAddress = GeoAddress(location)
}
