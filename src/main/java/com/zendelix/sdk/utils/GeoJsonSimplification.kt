/*
 * Thins out a list of ApiLocation points, either with a radial-distance pass followed by
 * Douglas-Peucker recursion, or with Douglas-Peucker alone when high quality is requested. The
 * tolerance in meters is turned into a squared distance in degrees, using the latitude of the
 * first point. Distances treat latitude and longitude as planar x and y in Float precision.
 * Squared values are compared throughout, so no square roots are taken. For inputs of three or
 * more points, the first point is kept in the output, and the last point is kept unless it equals
 * the last kept point.
 */
package com.zendelix.sdk.utils

import android.graphics.PointF
import com.zendelix.sdk.objects.ApiLocation
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos

/**
 * Simplify routes and tracks so that only the absolutely important locations remain in the
 * meta parts of `geoJsons` objects. This uses a Douglas-Peucker implementation.
 */
public object GeoJsonSimplification {

    /**
     * Return a new list with fewer locations.
     * Uses a simple implementation, which is better and faster than nothing.
     *
     * @param toleranceInMeters Up to how much the accuracy may be impaired
     */
    @JvmStatic
    @JvmOverloads
    public fun simplify(
        points: List<ApiLocation>,
        toleranceInMeters: Double = 1.0,
        highQuality: Boolean = false
    ): List<ApiLocation> {
        // Lists of zero to two points are returned as the same list instance.
        if (points.size <= 2) return points

        // Converting to 2D coordinate space here
        val latitudeCorrectedSquaredTolerance = ((toleranceInMeters /
            (cos(points.first().latitude * PI / 180) * 111 * 1000)
            ).toFloat()).let { it * it }

        // High quality skips the radial prefilter, so the recursion sees every input point.
        return if (highQuality) {
            simplifyDouglasPeucker(points, latitudeCorrectedSquaredTolerance)
        } else {
            simplifyDouglasPeucker(
                simplifyRadialDistance(points, latitudeCorrectedSquaredTolerance),
                latitudeCorrectedSquaredTolerance
            )
        }
    }

    private fun simplifyRadialDistance(
        points: List<ApiLocation>,
        latitudeCorrectedSquaredTolerance: Float
    ): List<ApiLocation> {
        // An empty list is returned unchanged.
        var prevPoint = points.firstOrNull() ?: return points
        val newPoints = mutableListOf(prevPoint)

        // Keep the compiler happy here, only loops with size > 2 come to this place.
        var point = points[1]

        // A point is kept only when it lies farther than the tolerance from the last kept point,
        // not from its immediate predecessor. So a run of closely spaced points collapses until
        // the distance builds up.
        for (i in 1 until points.size) {
            point = points[i]
            if (getSqDist(point, prevPoint) > latitudeCorrectedSquaredTolerance) {
                newPoints.add(point)
                prevPoint = point
            }
        }

        // Add the last point in case the iteration skipped it.
        if (prevPoint != point) {
            newPoints.add(point)
        }

        return newPoints
    }

    // Squared distance between two points
    private fun getSqDist(
        p1: ApiLocation,
        p2: ApiLocation
    ): Float {
        // Latitude acts as x and longitude as y, both in degrees.
        val dx = p1.latitude.toFloat() - p2.latitude.toFloat()
        val dy = p1.longitude.toFloat() - p2.longitude.toFloat()
        return dx * dx + dy * dy
    }

    private fun simplifyDouglasPeucker(
        points: List<ApiLocation>,
        latitudeCorrectedSquaredTolerance: Float
    ): List<ApiLocation> {
        val startIndex = 0

        val pointsLastIndex = points.size - 1

        val firstPoint = points.firstOrNull() ?: return points
        val lastPoint = points[pointsLastIndex]

        val newPoints = mutableListOf(firstPoint)

        // The recursion appends the kept interior points in input order, between the first point
        // and the last point added below.
        simplifyDPStep(
            points,
            startIndex,
            pointsLastIndex,
            latitudeCorrectedSquaredTolerance,
            newPoints
        )

        newPoints.add(lastPoint)

        return newPoints
    }

    private fun simplifyDPStep(
        points: List<ApiLocation>,
        first: Int,
        last: Int,
        latitudeCorrectedSquaredTolerance: Float,
        simplified: MutableList<ApiLocation>
    ) {
        // A span with no interior points has nothing to test.
        if (last - first <= 1) return

        // Starting at the tolerance means index is only set when some point exceeds it; otherwise
        // index stays 0 and the check below skips the span.
        var maxSqDist = latitudeCorrectedSquaredTolerance
        var index: Int = 0

        for (i in (first + 1) until last) {
            val sqDist = getSQSegDist(points[i], points[first], points[last])
            if (sqDist > maxSqDist) {
                index = i
                maxSqDist = sqDist
            }
        }

        if (maxSqDist > latitudeCorrectedSquaredTolerance) {
            // The left half is processed before the farthest point is added and the right half
            // after it, which keeps the output in input order.
            if (index - first > 1) {
                simplifyDPStep(
                    points,
                    first,
                    index,
                    latitudeCorrectedSquaredTolerance,
                    simplified
                )
            }

            simplified.add(points[index])

            if (last - index > 1) {
                simplifyDPStep(
                    points,
                    index,
                    last,
                    latitudeCorrectedSquaredTolerance,
                    simplified
                )
            }
        }
    }

    // Square distance from a point to a segment
    private fun getSQSegDist(
        point: ApiLocation,
        segmentStart: ApiLocation,
        segmentEnd: ApiLocation
    ): Float {
        val p = PointF(point.latitude.toFloat(), point.longitude.toFloat())
        val start = PointF(segmentStart.latitude.toFloat(), segmentStart.longitude.toFloat())
        val end = PointF(segmentEnd.latitude.toFloat(), segmentEnd.longitude.toFloat())

        // t projects the point onto the start-to-end line, and values at or below 0 clamp to
        // start. For start (0,0), end (2,0) and point (1,1), t is 0.5, the nearest point is (1,0)
        // and the result is 1. For point (3,1), t is 1.5, which clamps to the end and gives 2.
        var x = start.x
        var y = start.y
        var dx = end.x - x
        var dy = end.y - y

        // For a zero-length segment the projection is skipped, and the distance is measured to the
        // start.
        if (dx != 0f || dy != 0f) {
            val t = ((p.x - x) * dx + (p.y - y) * dy) / (dx * dx + dy * dy)
            if (t > 1) {
                x = end.x
                y = end.y
            } else if (t > 0) {
                x += dx * t
                y += dy * t
            }
        }

        dx = p.x - x
        dy = p.y - y
        return dx * dx + dy * dy
    }

}
