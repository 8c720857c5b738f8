package com.zendelix.geocoding

import android.location.Location
import com.zendelix.geo.GeoAddress
import com.zendelix.geo.IReverseGeocoder
import java.util.Locale

/**
 * Asks its sources in turn for the address of a location and takes the first answer. Answers are
 * kept for the track they were asked for (by position to about 10 m), so a point asked again is
 * not looked up twice. Call [resolve] off the UI thread.
 */
class ReverseGeocoder private constructor() {

    private val sources = mutableListOf<IReverseGeocoder>()
    private val cache = mutableMapOf<String, GeoAddress>()
    private var trackId: String? = null

    fun add(source: IReverseGeocoder): ReverseGeocoder = apply { sources += source }

    /** Answers kept for another track are dropped. */
    @Synchronized
    fun updateTrackId(id: String?) {
        if (id != trackId) cache.clear()
        trackId = id
    }

    fun resolve(location: Location): GeoAddress? {
        val key = String.format(Locale.US, "%.4f,%.4f", location.latitude, location.longitude)
        synchronized(this) { cache[key] }?.let { return it }
        val address = sources.firstNotNullOfOrNull {
            try {
                it.resolve(location, RADIUS_METERS)
            } catch (e: RuntimeException) {
                null
            }
        } ?: return null
        synchronized(this) { cache[key] = address }
        return address
    }

    companion object {
        private const val RADIUS_METERS = 100

        @JvmStatic
        fun create() = ReverseGeocoder()
    }
}
