package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJsonFeature

/**
 * One fix matched to the route: the feature and the segment start ([locationIndex]) of the
 * nearest point on it, how far away that lies, and how long the user has been on or off the route
 * and going the wrong way. A match counts as on the route once it has been a match for
 * [ON_ROUTE_MILLIS], and as the wrong direction once that has lasted [WRONG_DIRECTION_MILLIS].
 */
data class LocationMatch(
    val featureIndex: Int?,
    val locationIndex: Int?,
    /** Metres from the fix to its match on the route. */
    val distanceToRoute: Float,
    val rawLocation: Location,
    val matchedLocation: Location,
    val wasEverOnRouteBefore: Boolean = false,
    val previousMatchWasOnRoute: Boolean = false,
    val previousMatchWasWrongDirection: Boolean = false,
    val onRouteSinceMillis: Long? = null,
    val offRouteSinceMillis: Long? = null,
    val wrongDirectionSinceMillis: Long? = null,
    /** The route's coordinates passed between the previous match and this one. */
    val matchGeometry: List<GeoJsonFeature> = emptyList(),
    /** When the match was made: its durations and flags hold as of then, also when read later. */
    val atMillis: Long = System.currentTimeMillis(),
) {
    /** The match lies within the distance at which matching the fix makes sense. */
    val isMatch: Boolean
        get() = featureIndex != null && distanceToRoute <= RouteMatching.distanceToMatchOnRoute(rawLocation)

    val onRouteMillis: Long
        get() = onRouteSinceMillis?.let { atMillis - it } ?: 0L

    val offRouteMillis: Long
        get() = offRouteSinceMillis?.let { atMillis - it } ?: 0L

    val wrongDirectionMillis: Long
        get() = wrongDirectionSinceMillis?.let { atMillis - it } ?: 0L

    val onRoute: Boolean
        get() = isMatch && onRouteSinceMillis != null && onRouteMillis >= ON_ROUTE_MILLIS

    val wrongDirection: Boolean
        get() = wrongDirectionSinceMillis != null && wrongDirectionMillis >= WRONG_DIRECTION_MILLIS

    /** The position to record: the match while on the route, else the fix itself. */
    val location: Location
        get() = if (onRoute) matchedLocation else rawLocation

    companion object {
        const val ON_ROUTE_MILLIS = 5000L
        const val WRONG_DIRECTION_MILLIS = 5000L
    }
}
