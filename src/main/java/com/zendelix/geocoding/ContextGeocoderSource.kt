package com.zendelix.geocoding

import android.content.Context
import android.location.Location
import com.zendelix.geo.GeoAddress
import com.zendelix.geo.GeocoderNominatim
import com.zendelix.geo.IReverseGeocoder

/** Nominatim at the host and with the timeouts the app's settings give. */
class ContextGeocoderSource(context: Context) : IReverseGeocoder {

    private val geocoder = GeocoderNominatim(context.applicationContext)

    override fun resolve(location: Location, radiusInMeters: Int): GeoAddress? = geocoder.resolve(location, radiusInMeters)
}
