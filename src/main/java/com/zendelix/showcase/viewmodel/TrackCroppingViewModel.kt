/*
 * Keeps a crop range as two fractions and derives a cropped copy of the loaded track from it
 * through crop. The mediator behind track() follows the loaded track once track() has been called,
 * and setCropRange recomputes it directly. crop walks every point of each main feature in order,
 * summing the distance travelled, and keeps the points, and their times, whose distance falls
 * inside the range. save writes the cropped path into the track, resets the range and then saves
 * and navigates.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.util.LocationConverter

/**
 * Crops a track to the part between two fractions of its length. [track] shows the cropped track
 * while the range moves; [save] stores it with the full path kept as the original, so cropping can
 * be undone, and the cut times in the path's summary.
 */
class TrackCroppingViewModel(application: Application) : EditTrackViewModel(application) {

    /**
     * Fractions of the length; setCropRange keeps 0 <= cropStart <= cropEnd <= 1, and 0 to 1 means
     * uncropped.
     */
    private var cropStart = 0.0
    private var cropEnd = 1.0
    private val cropped = MediatorLiveData<Track>()
    private var croppedSource: LiveData<Track>? = null

    fun track(): LiveData<Track> {
        // The source is added on the first call only; later calls return the same mediator, which
        // updates only while observed.
        if (croppedSource == null) {
            croppedSource = ooi
            cropped.addSource(ooi) { cropped.value = crop(it) }
        }
        return cropped
    }

    /** The loaded track, null while loading or after a failed load. */
    fun loadResult(): LiveData<Track> = ooi

    fun navigationEventIfNotConsumed(): LiveData<NavigationEvent> = navigationEvent

    fun getNumberOfIntervals(): Int = 101

    /** The full, uncropped track. */
    fun getTrack(): Track? = ooi.value

    fun setCropRange(start: Double, end: Double) {
        cropStart = start.coerceIn(0.0, 1.0)
        // The end is clamped to the start, so a reversed range collapses: setCropRange(0.6, 0.4)
        // gives 0.6 to 0.6.
        cropEnd = end.coerceIn(cropStart, 1.0)
        cropped.value = crop(ooi.value)
    }

    fun reset() = setCropRange(0.0, 1.0)

    fun hasChanged(): Boolean = cropStart > 0.0 || cropEnd < 1.0

    /**
     * 0 when there is no cropped value or it carries no times.
     */
    fun getStartDate(): Long = timesOf(cropped.value).firstOrNull() ?: 0L

    fun getEndDate(): Long = timesOf(cropped.value).lastOrNull() ?: 0L

    fun save() {
        val result = crop(ooi.value) ?: return
        // the saved track is the cropped one: nothing is left to discard when the screen closes
        cropStart = 0.0
        cropEnd = 1.0
        update {
            path(result.path)
            point(result.path.point)
            bbox(result.path.bbox)
            // Metrics are recomputed from the cropped path; only the speed is taken over from
            // it.metrics.
            metrics(LocationConverter.metricsOf(result.path)?.newBuilder()?.speed(it.metrics?.speed)?.build())
        }
        saveAndNavigate(NavigationEvent.CLOSE_SAVED)
    }

    private fun crop(track: Track?): Track? {
        track ?: return null
        val full = track.path ?: return track
        // An untouched range returns the same track object, so nothing is rebuilt.
        if (!hasChanged()) {
            return track
        }
        // Bounds in metres from the summed segment lengths, e.g. total 1000 with 0.2 to 0.5 keeps
        // points at 200 to 500 m; along is summed from point distances.
        val total = full.segments.sumOf { it.length }
        val from = total * cropStart
        val to = total * cropEnd
        var along = 0.0
        // previous carries across features and segments, so the gap between the end of one feature
        // and the start of the next counts as distance.
        var previous: ApiLocation? = null
        val times = mutableListOf<Long>()
        val segments = mutableListOf<Segment>()
        for (segment in full.segments) {
            val features = mutableListOf<GeoJsonFeature>()
            for (feature in segment.main.features) {
                val coordinates = feature.joinedCoordinates()
                val featureTimes = feature.properties?.path(Segment.FEATURE_PROPERTY_KEY_TIMES)
                val kept = mutableListOf<ApiLocation>()
                val keptTimes = mutableListOf<Long>()
                coordinates.forEachIndexed { i, point ->
                    along += previous?.distanceTo(point) ?: 0.0
                    previous = point
                    if (along in from..to) {
                        kept.add(point)
                        // A time is taken at the same index as its point; a missing entry is
                        // skipped.
                        featureTimes?.get(i)?.let { keptTimes.add(it.asLong()) }
                    }
                }
                if (kept.isNotEmpty()) {
                    // A deep copy leaves the loaded track's properties untouched.
                    val properties = (feature.properties?.deepCopy() ?: ObjectMappers.getSharedMapper().createObjectNode()) as ObjectNode
                    // The times array is rewritten only where the feature had one, so it lines up
                    // with the kept points.
                    if (featureTimes != null && !featureTimes.isMissingNode) {
                        properties.putArray(Segment.FEATURE_PROPERTY_KEY_TIMES).apply { keptTimes.forEach { add(it) } }
                    }
                    features.add(LineString.builder().coordinates(kept).build().asFeature(properties))
                    times.addAll(keptTimes)
                }
            }
            // Segments with no kept point are dropped; a kept one has only its cropped main route,
            // at index 0.
            if (features.isNotEmpty()) {
                val meta = segment.meta.newBuilder().point(features.first().joinedCoordinates().first()).build()
                segments.add(segment.newBuilder().routes(listOf(GeoJsonFeatureCollection.builder().features(features).build())).mainIndex(0).meta(meta).build())
            }
        }
        // Cut times are the first and last kept times, null when no point had one.
        val summary = (full.meta?.summary?.newBuilder() ?: TourPathSummary.builder())
            .cutStartTime(times.firstOrNull())
            .cutEndTime(times.lastOrNull())
            .build()
        // An existing original is kept, so cropping twice still refers to the first uncropped
        // path.
        val path = TourPath.builder()
            .segments(segments)
            .meta(full.meta.newBuilder().summary(summary).build())
            .original(full.original ?: full)
            .build()
        return track.newBuilder().path(path).bbox(path.bbox ?: track.bbox).build()
    }

    /**
     * Every time of the main features, segment by segment, in order.
     */
    private fun timesOf(track: Track?): List<Long> =
        track?.path?.segments.orEmpty().flatMap { segment ->
            segment.main.features.flatMap { feature ->
                feature.properties?.path(Segment.FEATURE_PROPERTY_KEY_TIMES)?.map { it.asLong() }.orEmpty()
            }
        }
}
