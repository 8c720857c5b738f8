package com.zendelix.showcase.tourplanner

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Element
import com.zendelix.sdk.objects.ooi.WayTypeInfo

/**
 * True for a segment whose points are kept as drawn (any input type but ROUTING); only the other
 * segments are sent to the routing engine.
 */
internal fun isRouting(inputType: InputType?): Boolean = inputType != InputType.ROUTING

/**
 * A line through the points (repeated neighbours dropped), with its duration in minutes at the
 * given speed in km/h in the collection's meta.
 */
internal fun routePoints(points: List<ApiLocation>, speed: Double): GeoJsonFeatureCollection {
    val distinct = points.filterIndexed { i, p -> i == 0 || p.latitude != points[i - 1].latitude || p.longitude != points[i - 1].longitude }
    val line = GeoJsonUtils.normalize(LineString.builder().coordinates(distinct).build())
    val length = GeoJsonUtils.length(line)
    val minutes = if (speed > 0) length / (speed / 3.6) / 60.0 else 0.0
    return line.newBuilder().set("meta", mapOf("length" to length, "duration" to minutes)).build()
}

object SegmentUtils {

    /**
     * A segment whose points were drawn can be routed; a routed one can be connected directly.
     */
    @JvmStatic
    fun isReroutable(segment: Segment): Boolean = segment.isRouting()

    /**
     * Writes the cached address and altitude of each segment's point into its meta.
     */
    @JvmStatic
    fun applyLocationData(path: TourPath, cache: AdditionalLocationDataCache): TourPath {
        val builder = path.newBuilder()
        path.segments.forEachIndexed { index, segment ->
            val meta = segment.meta
            val point = segment.point ?: return@forEachIndexed
            val address = if (meta.address == null) cache.getAddress(point) else null
            val altitude = if (!point.hasAltitude()) cache.getAltitude(point) else null
            if (address == null && altitude == null) {
                return@forEachIndexed
            }
            val metaBuilder = meta.newBuilder()
            if (address != null) {
                metaBuilder.address(address)
            }
            if (altitude != null) {
                metaBuilder.point(point.newBuilder().altitude(altitude.toDouble()).build())
            }
            builder.replace(index, segment.newBuilder().meta(metaBuilder.build()).build())
        }
        return builder.build()
    }

    /**
     * The way types of the path's routes ("wayattribute" features holding the index range of their
     * route points), as fractions of the path's length, in order.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun wayTypeInfoOf(context: Context, path: TourPath): WayTypeInfo? {
        val elements = mutableListOf<Element>()
        // the route alone: the way attributes repeat pieces of it
        fun route(segment: Segment) = segment.main.features.firstOrNull { it.properties?.path("type")?.asText() == "route" } ?: segment.main
        val total = path.segments.sumOf { GeoJsonUtils.length(route(it)) }
        if (total <= 0) {
            return null
        }
        var offset = 0.0
        for (segment in path.segments) {
            val main = segment.main
            val coordinates = route(segment).joinedCoordinates()
            // distance from the route's start to each of its points
            val along = DoubleArray(coordinates.size)
            for (i in 1 until coordinates.size) {
                along[i] = along[i - 1] + coordinates[i - 1].distanceTo(coordinates[i])
            }
            for (feature in main.features) {
                val properties = feature.properties ?: continue
                if (properties.path("type").asText() != "wayattribute" || coordinates.isEmpty()) {
                    continue
                }
                val from = along[properties.path("fromIndex").asInt().coerceIn(0, coordinates.lastIndex)]
                val to = along[properties.path("toIndex").asInt().coerceIn(0, coordinates.lastIndex)]
                elements.add(
                    Element.builder()
                        .type(properties.path("waytype").asText())
                        .title(properties.path("waytype").asText())
                        .from((offset + from) / total)
                        .to((offset + to) / total)
                        .build()
                )
            }
            offset += GeoJsonUtils.length(route(segment))
        }
        if (elements.isEmpty()) {
            return null
        }
        return WayTypeInfo.builder().elements(elements).build()
    }
}
