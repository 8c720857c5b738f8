/*
 * Builds GeoJSON routes, crossing points and GPS fixes for the navigation tests from metre
 * offsets, so each test can state its geometry in metres. position() turns the offsets into
 * latitude and longitude, and line(), crossing() and fix() all place their points through it.
 */
package com.zendelix.navigation

import android.location.Location
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point

/** Routes and fixes for the navigation tests: positions are metres north / east of 47 N, 11 E. */
object NavigationTestRoutes {
    /**
     * 111,195 m per degree of latitude; east is divided by cos 47°, about 0.682, so 1 m east is
     * about 1/75,836 degrees of longitude.
     */
    fun position(north: Double, east: Double = 0.0) =
        ApiLocation(47.0 + north / 111_195.0, 11.0 + east / (111_195.0 * Math.cos(Math.toRadians(47.0))))

    fun line(vararg points: Pair<Double, Double>): GeoJsonFeature =
        LineString.builder().coordinates(points.map { position(it.first, it.second) }).build().asFeature()

    /**
     * By default the announcement goes to both channels; a caller passes a single quoted name to
     * limit it.
     */
    fun crossing(north: Double, east: Double, code: String, channels: String = "\"ui\",\"speech\""): GeoJsonFeature {
        val properties = ObjectMappers.getSharedMapper().readTree(
            """{"announcement":{"sign":{"code":"$code","text":"$code"},"outputChannels":[$channels],
               "speech":{"beforeCrossing":"In {value} $code","atCrossing":"Now $code"}}}"""
        ) as ObjectNode
        return Point.builder().coordinates(position(north, east)).build().asFeature(properties)
    }

    fun route(vararg features: GeoJsonFeature): GeoJsonFeatureCollection =
        GeoJsonFeatureCollection.builder().features(features.toList()).build()

    /**
     * Accuracy is fixed at 5 m; bearing and speed are set only when given, and no time is set.
     */
    fun fix(north: Double, east: Double = 0.0, bearing: Float? = null, speed: Float? = null) = Location("gps").apply {
        val p = position(north, east)
        latitude = p.latitude
        longitude = p.longitude
        accuracy = 5f
        bearing?.let { this.bearing = it }
        speed?.let { this.speed = it }
    }
}
