/*
 * Matches raw device locations against a route kept as a feature collection with its wayattribute
 * features removed. Each call feeds the previous match back into RouteMatching, so results depend
 * on the order of calls.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils

class RouteMatcher(route: GeoJson) {

    companion object {
        private fun prepareRoute(route: GeoJson): GeoJsonFeatureCollection {
            val featureCollection = GeoJsonUtils.normalize(route)

            // Remove features of type 'wayattribute'
            val filteredFeatures = featureCollection
                .features
                .filter {
                    // Features without properties are kept, because the safe call then compares
                    // null with the string.
                    it.properties?.path("type")?.asText() != "wayattribute"
                }
            return featureCollection.newBuilder().features(filteredFeatures).build()
        }
    }

    val route: GeoJsonFeatureCollection = prepareRoute(route)
    var locationMatch: LocationMatch? = null
        private set

    fun match(rawLocation: Location): LocationMatch {
        val match = RouteMatching.matchLocation(route, rawLocation, locationMatch)
        // Stored so the next call can use this match as its prior state.
        locationMatch = match
        return match
    }

}
