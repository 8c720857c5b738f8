/*
 * Caches looked-up addresses and altitudes by rounded position and notifies the registered
 * callbacks when a lookup fills a gap. updatePoint starts a lookup only for a kind that is
 * requested and not yet cached. Each result lands in its map in the callback of the asynchronous
 * call, and the get methods read it back by the same key.
 */
package com.zendelix.showcase.tourplanner

import android.content.Context
import android.location.Location
import com.zendelix.geo.GeocoderNominatim
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.showcase.framework.util.LocationConverter
import java.util.Locale

/**
 * Addresses and altitudes of planned points, keyed by position. [updatePoint] looks up what is
 * missing (reverse geocoding, elevation service) and calls the callbacks when a value arrives.
 */
class AdditionalLocationDataCache(context: Context) {

    /**
     * The application context keeps the cache from holding an activity.
     */
    private val context = context.applicationContext
    private val addresses = HashMap<String, Address>()
    private val altitudes = HashMap<String, Int>()
    private var addressCallback: (() -> Unit)? = null
    private var altitudeCallback: (() -> Unit)? = null

    fun setAddressCallback(callback: () -> Unit) {
        addressCallback = callback
    }

    fun setAltitudeCallback(callback: () -> Unit) {
        altitudeCallback = callback
    }

    fun putAddress(point: ApiLocation?, address: Address) {
        point?.let { addresses[keyOf(it)] = address }
    }

    fun putAltitude(point: ApiLocation, altitude: Int) {
        altitudes[keyOf(point)] = altitude
    }

    fun getAddress(point: ApiLocation): Address? = addresses[keyOf(point)]

    fun getAltitude(point: ApiLocation): Int? = altitudes[keyOf(point)]

    fun updatePoint(point: ApiLocation?, oa: OAX, withAddress: Boolean, withAltitude: Boolean) {
        point ?: return
        val key = keyOf(point)

        // A null geocoding result stores nothing, so a later call tries the point again.
        if (withAddress && !addresses.containsKey(key)) {
            oa.util().block {
                val location = Location("").apply {
                    latitude = point.latitude
                    longitude = point.longitude
                }
                GeocoderNominatim(context).resolve(location, 50)?.let { LocationConverter.convert(it) }
            }.async { address ->
                address ?: return@async
                addresses[key] = address
                addressCallback?.invoke()
            }
        }

        // A point that already carries an altitude needs no lookup.
        if (withAltitude && !point.hasAltitude() && !altitudes.containsKey(key)) {
            oa.routing().loadElevation(point).async { located ->
                if (located != null && located.hasAltitude()) {
                    // toInt truncates, so 812.9 m is stored as 812.
                    altitudes[key] = located.altitude.toInt()
                    altitudeCallback?.invoke()
                }
            }
        }
    }

    /**
     * Six decimals with Locale.ROOT give the same key under any locale; for example, 47.5, 11.25
     * gives "47.500000,11.250000", and positions that round alike share entries.
     */
    private fun keyOf(point: ApiLocation) = String.format(Locale.ROOT, "%.6f,%.6f", point.latitude, point.longitude)
}
