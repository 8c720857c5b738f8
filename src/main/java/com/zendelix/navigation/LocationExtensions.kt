package com.zendelix.navigation

import android.location.Location
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation

/**
 * Create an ApiLocation from an Android-Location.
 *
 * `altitude` may be [Double.NaN] if no altitude information is available.
 */
fun Location.asApiLocation(): ApiLocation =
    ApiLocation(
        latitude,
        longitude,
        if (hasAltitude()) altitude else Double.NaN /* The default is NaN, we don't set it to zero */
    )

/**
 * Create an Android-Location from an ApiLocation.
 */
fun ApiLocation.asLocation(): Location {
    val location = Location("")

    location.latitude = this.latitude
    location.longitude = this.longitude

    // Altitude is set only when present, because assigning it marks the Location as having one,
    // and a NaN would otherwise count as a real altitude.
    if (this.hasAltitude()) {
        location.altitude = this.altitude
    }

    return location
}

/**
 * Creates a copy of this Location with the given latitude, longitude and altitude.
 * All other attributes of this Location are kept.
 *
 * The altitude in the parameters can be [Double.NaN]; a null or NaN altitude is set to 0.0.
 */
fun Location.copy(latitude: Double, longitude: Double, altitude: Double?) =
    Location(this).apply {
        this.latitude = latitude
        this.longitude = longitude
        // Assigning altitude always marks the copy as having one, so a missing altitude reads as
        // 0.0.
        this.altitude = when {
            altitude == null || altitude.isNaN() -> 0.0
            else -> altitude
        }
    }

/** Returns and normalizes the bearing to true north. Is 0.0 if there is no bearing. */
val Location.trueNorthBearing: Float
    get() = if (hasBearing()) {
        RouteMatching.trueNorthBearing(this.bearing)
    } else {
        // Same value as a bearing of due north; check hasBearing() to tell them apart.
        0.0f
    }
