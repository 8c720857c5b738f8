package com.zendelix.showcase.tourplanner

import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment

/**
 * A point mapped onto a segment's line: the plumb lies between [point1] (coordinate plumb.index)
 * and [point2] (the next one). When one of the two lies within [tolerance] metres of the plumb,
 * the mapping snaps to that existing coordinate ([pointIndex]); otherwise it is a new point on the
 * line at the plumb.
 */
class SegmentPointMapping(
    val tolerance: Double,
    val segment: Segment,
    private val speed: Double,
    plumb: RouteMatching.PlumbLocation,
    private val point1: ApiLocation,
    private val point2: ApiLocation
) {

    private val coordinates = segment.main.joinedCoordinates()
    private val index = plumb.index
    private val plumbPoint = ApiLocation.builder()
        .latitude(plumb.location.latitude)
        .longitude(plumb.location.longitude)
        .build()

    /**
     * Index of the existing coordinate the point snaps to, or null for a new point. The two ends
     * are the segment's own point and the next one's, which only move with their segments.
     */
    val pointIndex: Int? = listOf(index to point1, index + 1 to point2)
        .filter { (i, p) -> i > 0 && i < coordinates.lastIndex && p.distanceTo(plumbPoint) <= tolerance }
        .minByOrNull { (_, p) -> p.distanceTo(plumbPoint) }?.first

    /** The existing coordinate snapped to, or the plumb on the line. */
    val location: ApiLocation = pointIndex?.let { coordinates[it] } ?: plumbPoint

    fun isWithinTolerance(): Boolean = pointIndex != null

    /** The segment with the snapped coordinate moved to [to], or with [to] inserted at the plumb. */
    fun segmentFor(to: ApiLocation): Segment {
        val points = coordinates.toMutableList()
        val i = pointIndex
        if (i != null) {
            points[i] = to
        } else {
            points.add(index + 1, to)
        }
        return withPoints(segment, points)
    }

    /** The segment without the snapped coordinate (the segment itself for a new point). */
    fun getUpdatedSegment(): Segment {
        val i = pointIndex ?: return segment
        return withPoints(segment, coordinates.filterIndexed { k, _ -> k != i })
    }

    /**
     * For a drawn segment ([Segment.isRouting]): the part before [point1], a new routed segment
     * from [point1] and the drawn part from [point2] on (first and last null where empty). For a
     * routed segment: the route up to the plumb and a new segment with the route from there
     * (third null). Null when the plumb lies on an end of a routed segment.
     */
    fun splitSegments(): Triple<Segment?, Segment, Segment?>? {
        if (segment.isRouting()) {
            val before = if (index > 0) withPoints(segment, coordinates.subList(0, index + 1)) else null
            // from the segment's own start, the segment itself turns routed
            val routed = if (before == null) {
                segment.newBuilder().from(routePoints(listOf(point1), speed))
                    .meta(segment.meta.newBuilder().inputType(InputType.ROUTING).build()).build()
            } else {
                newSegment(point1, listOf(point1), InputType.ROUTING)
            }
            val after = if (index + 1 < coordinates.lastIndex) {
                newSegment(point2, coordinates.subList(index + 1, coordinates.size), segment.meta.inputType)
            } else {
                null
            }
            return Triple(before, routed, after)
        }
        val k = pointIndex
        val at = location
        val head = if (k != null) coordinates.subList(0, k + 1) else coordinates.subList(0, index + 1) + at
        val tail = if (k != null) coordinates.subList(k, coordinates.size) else listOf(at) + coordinates.subList(index + 1, coordinates.size)
        if (head.size < 2 || tail.size < 2) {
            return null
        }
        val first = segment.newBuilder().from(routePoints(head, speed)).build()
        val second = Segment.builder()
            .from(routePoints(tail, speed))
            .meta(segment.meta.newBuilder().title(null).ooi(null).address(null).waypointIcon(null).waypointDescription(null).point(at).build())
            .build()
        return Triple(first, second, null)
    }

    private fun withPoints(segment: Segment, points: List<ApiLocation>): Segment =
        segment.newBuilder().from(routePoints(points, speed)).build()

    private fun newSegment(point: ApiLocation, points: List<ApiLocation>, inputType: InputType): Segment =
        Segment.builder()
            .from(routePoints(points, speed))
            .meta(Segment.Meta.builder().inputType(inputType).point(point).build())
            .build()
}
