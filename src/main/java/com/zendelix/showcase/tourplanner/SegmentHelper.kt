/*
 * Edits the segment paths of tours and tracks by splitting one segment at a projected point or by
 * appending an end segment. A split first resolves the segment index and optionally takes a
 * working copy from an undo callback. It then projects the point onto the segment through
 * RouteMatching's plumb and lets SegmentPointMapping cut the segment in two. The new path goes
 * through updateTour or updateTrack, which fill in cached location data and recompute metrics. A
 * null result at any step ends the split with null.
 */
package com.zendelix.showcase.tourplanner

import android.content.Context
import com.zendelix.showcase.framework.util.LocationConverter.clientEditBuilder
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.util.LocationConverter

object SegmentHelper {

    // Projects the point onto the matching segment and returns the plumb together with the
    // two coordinates enclosing it, or null if the segment has too few coordinates.
    private fun mapToSegmentPoint(
        path: TourPath,
        segmentId: String,
        point: ApiLocation,
        mapTolerance: Double,
        routingSpeed: Double
    ): SegmentPointMapping? {
        // A segment matches either by its own id or by the id of its meta ooi; the elvis only
        // covers a null segment list.
        val segment = path.segments
            ?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId }
            ?: return null

        val main = segment.main
        val joinedCoordinates = main?.joinedCoordinates()
        if (joinedCoordinates != null && joinedCoordinates.size >= 2) {
            val plumb = RouteMatching.calculatePlumb(joinedCoordinates, point)
            if (plumb != null) {
                // The coordinates at plumb.index and plumb.index + 1 enclose the plumb. For
                // example, index 3 of five coordinates gives points 3 and 4; if the following
                // coordinate is missing, the mapping fails.
                val plumbPoint1 = joinedCoordinates.getOrNull(plumb.index) ?: return null
                val plumbPoint2 = joinedCoordinates.getOrNull(plumb.index + 1) ?: return null

                return SegmentPointMapping(mapTolerance, segment, routingSpeed, plumb, plumbPoint1, plumbPoint2)
            }
        }
        return null
    }

    @JvmStatic
    fun addEndSegment(path: TourPath, inputType: InputType = InputType.MANUAL): TourPath {
        // An empty path has no last coordinate to start from, so it is returned as it is.
        if (path.segments.size < 1) {
            return path
        }

        val previous = path.segments[path.segments.size - 1]
        val location = previous.main.joinedCoordinates().last()
        // The new segment is a one-coordinate line at the previous segment's end, and its meta
        // point is that same location, tagged with the given input type.
        val segment = Segment.builder()
            .from(
                LineString.builder()
                    .coordinates(CollectionUtils.wrap(location))
                    .build()
            )
            .meta(
                Segment.Meta.builder()
                    .inputType(inputType)
                    .point(location)
                    .build()
            )
            .build()
        return path.newBuilder()
            .add(segment)
            .build()
    }

    private fun getIndexOfSegment(tourPath: TourPath?, segmentId: String): Int? {
        if (tourPath == null) {
            return null
        }
        val i = LocationConverter.indexOfSegment(tourPath, segmentId)

        // A negative index or one at or past the segment count counts as not found, so callers can
        // index segments without further checks.
        if (i < 0 || i >= tourPath.segments.size) {
            return null
        }

        return i
    }

    private fun splitSegmentAt(
        path: TourPath,
        segmentIndex: Int,
        point: ApiLocation,
        mapTolerance: Double,
        routingSpeed: Double
    ): TourPath? {
        val segment = path.segments[segmentIndex]
        val match = mapToSegmentPoint(path, segment.id, point, mapTolerance, routingSpeed) ?: return null
        // Replacing and then inserting keeps the order. With four segments and index 1, the result
        // has five, with the halves at 1 and 2 and every later segment shifted by one.
        val (segment1, segment2) = match.splitSegments() ?: return null
        return path.newBuilder()
            .replace(segmentIndex, segment1)
            .add(segmentIndex + 1, segment2)
            .build()
    }

    fun splitSegmentOfTrackAt(
        track: Track,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        additionalLocationDataCache: AdditionalLocationDataCache,
        routingCategory: Category,
        addToUndo: (() -> Track?)? = null
    ): Track? {
        // The index is resolved on the original track before the callback runs, so undo is only
        // recorded when the segment exists. The index is then applied to the callback's track,
        // which must keep the same segment order.
        val segmentIndex = getIndexOfSegment(track.path, segmentId) ?: return null
        val workingTrack = (if (addToUndo != null) addToUndo.invoke() else track) ?: return null
        val splitPath = splitSegmentAt(workingTrack.path, segmentIndex, point, tolerance, routingSpeed) ?: return null
        return updateTrack(workingTrack, splitPath, additionalLocationDataCache, routingCategory)
    }

    fun splitSegmentOfTourAt(
        context: Context,
        tour: Tour,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        additionalLocationDataCache: AdditionalLocationDataCache,
        routingCategory: Category,
        addToUndo: (() -> Tour?)? = null
    ): Tour? {
        // Same order as for tracks: index lookup, then the undo callback, then the split on the
        // returned tour.
        val segmentIndex = getIndexOfSegment(tour.path, segmentId) ?: return null
        val workingTour = (if (addToUndo != null) addToUndo.invoke() else tour) ?: return null
        val splitPath = splitSegmentAt(workingTour.path, segmentIndex, point, tolerance, routingSpeed) ?: return null
        return updateTour(context, workingTour, splitPath, additionalLocationDataCache, routingCategory)
    }

    fun updateTour(
        context: Context,
        current: Tour,
        path: TourPath,
        additionalLocationDataCache: AdditionalLocationDataCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null
    ): Tour {
        // Location data is filled in first, so that metrics and way type info are derived from the
        // completed path.
        val filledPath = SegmentUtils.applyLocationData(path, additionalLocationDataCache)

        val clientEditMetrics = LocationConverter.metricsOf(filledPath)
        val wayTypeInfo = SegmentUtils.wayTypeInfoOf(context, filledPath)

        // Null waypoints keep the current ones. The point is kept unless null, when the last
        // segment's point is used. The bbox prefers the new path's, and the same metrics go both
        // on the tour and into its client edit.
        return current.newBuilder()
            .path(filledPath)
            .wayTypeInfo(wayTypeInfo)
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: filledPath.segments.lastOrNull()?.point)
            .bbox(filledPath.bbox ?: current.bbox)
            .metrics(clientEditMetrics)
            .clientEdit(
                current.clientEdit.clientEditBuilder()
                    .metrics(clientEditMetrics)
                    .build()
            )
            .build()
    }

    fun updateTrack(
        current: Track,
        path: TourPath,
        additionalLocationDataCache: AdditionalLocationDataCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null
    ): Track {
        // Same filling and metrics as updateTour, but without way type info or a client edit
        // update.
        val filledPath = SegmentUtils.applyLocationData(path, additionalLocationDataCache)

        val clientEditMetrics = LocationConverter.metricsOf(filledPath)

        return current.newBuilder()
            .path(filledPath)
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: filledPath.segments.lastOrNull()?.point)
            .bbox(filledPath.bbox ?: current.bbox)
            .metrics(clientEditMetrics)
            .build()
    }
}
