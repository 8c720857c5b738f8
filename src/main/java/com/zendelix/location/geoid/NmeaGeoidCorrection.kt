package com.zendelix.location.geoid

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Handler
import android.os.Looper
import com.zendelix.framework.LastKnownLocations
import com.zendelix.location.LocationSettings

/**
 * Turns the altitude of a fix from height above the WGS84 ellipsoid into height above sea level,
 * with the geoidal separation that the receiver reports in its NMEA GGA sentences. The last
 * separation is kept in LocationSettings and applied to fixes within MAX_DISTANCE meters of it.
 */
class NmeaGeoidCorrection {

    data class GeoidFix(val latitude: Double, val longitude: Double, val geoidalSeparation: Double, val timestamp: Long)

    private var settings: LocationSettings? = null
    private var fix: GeoidFix? = null
    private val listener = OnNmeaMessageListener { message, timestamp -> onNmeaMessage(message, timestamp) }

    @SuppressLint("MissingPermission")
    fun register(context: Context) {
        settings = LocationSettings(context).also { fix = fix ?: it.geoidFix }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        if (LastKnownLocations.isAvailable(context)) {
            manager.addNmeaListener(listener, Handler(Looper.getMainLooper()))
        }
    }

    fun unregister(context: Context) {
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.removeNmeaListener(listener)
    }

    /** Corrects the altitude of the given fix in place when a separation near it is known. */
    fun add(location: Location?) {
        val current = fix ?: return
        if (location == null || !location.hasAltitude()) return
        val distance = FloatArray(1)
        Location.distanceBetween(current.latitude, current.longitude, location.latitude, location.longitude, distance)
        if (distance[0] <= MAX_DISTANCE) {
            location.altitude -= current.geoidalSeparation
        }
    }

    /** GGA fields: 2/3 latitude, 4/5 longitude, 6 fix quality, 11 geoidal separation in meters. */
    internal fun onNmeaMessage(message: String, timestamp: Long) {
        val fields = message.substringBefore('*').split(',')
        if (fields.size < 12 || !fields[0].endsWith("GGA") || (fields[6].toIntOrNull() ?: 0) == 0) return
        val latitude = degrees(fields[2], fields[3], 'S') ?: return
        val longitude = degrees(fields[4], fields[5], 'W') ?: return
        val separation = fields[11].toDoubleOrNull() ?: return
        fix = GeoidFix(latitude, longitude, separation, timestamp).also { settings?.geoidFix = it }
    }

    /** "4807.038" with "N" is 48 degrees 7.038 minutes. */
    private fun degrees(value: String, hemisphere: String, negative: Char): Double? {
        val number = value.toDoubleOrNull() ?: return null
        val degrees = (number / 100).toInt() + (number % 100) / 60
        return if (hemisphere.firstOrNull() == negative) -degrees else degrees
    }

    private companion object {
        const val MAX_DISTANCE = 100_000f
    }
}
