/*
 * Persists a single geoid correction fix in a private preferences store and rebuilds it on read.
 * The geoidFix property is the only way in: assigning a fix writes its four fields, assigning null
 * wipes the store, and reading yields a fix only when every field comes back intact.
 */
package com.zendelix.location

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.location.geoid.NmeaGeoidCorrection.GeoidFix

class LocationSettings(val context: Context) {
    private val preferences: SharedPreferences =
            context.getSharedPreferences(LOCATION_SETTINGS_NAME, Context.MODE_PRIVATE)

    var geoidFix: GeoidFix?
        get() {
            // Doubles are kept as strings because SharedPreferences has no double type, so a
            // missing or unparseable entry becomes null here.
            val latitude = preferences.getString(GEOID_CORRECTION_LATITUDE, null)?.toDoubleOrNull()
            val longitude = preferences.getString(GEOID_CORRECTION_LONGITUDE, null)?.toDoubleOrNull()
            val geoidalSeparation = preferences
                    .getString(GEOID_CORRECTION_GEOIDAL_SEPARATION, null)
                    ?.toDoubleOrNull()
            val timestamp = preferences.getLong(GEOID_CORRECTION_TIMESTAMP, 0L)
            // A timestamp of 0 counts as absent, so a fix saved with timestamp 0 reads back as
            // null.
            return if (latitude != null && longitude != null && geoidalSeparation != null && timestamp != 0L) {
                GeoidFix(latitude, longitude, geoidalSeparation, timestamp)
            } else {
                null
            }
        }
        set(value) = if (value != null) {
            preferences.edit()
                    .putString(GEOID_CORRECTION_LATITUDE, value.latitude.toString())
                    .putString(GEOID_CORRECTION_LONGITUDE, value.longitude.toString())
                    .putString(GEOID_CORRECTION_GEOIDAL_SEPARATION, value.geoidalSeparation.toString())
                    .putLong(GEOID_CORRECTION_TIMESTAMP, value.timestamp)
                    .apply()
        } else {
            // clear() drops every key in this store, not just the four geoid keys.
            preferences.edit().clear().apply()
        }

    companion object {
        private const val LOCATION_SETTINGS_NAME = "location_settings"
        private const val GEOID_CORRECTION_LATITUDE = "geoid_correction_latitude"
        private const val GEOID_CORRECTION_LONGITUDE = "geoid_correction_longitude"
        private const val GEOID_CORRECTION_GEOIDAL_SEPARATION = "geoid_correction_geoidal_separation"
        private const val GEOID_CORRECTION_TIMESTAMP = "geoid_correction_timestamp"
    }
}
