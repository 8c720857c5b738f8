/*
 * Keeps a recorded track in step with a RouteCourseManager that collects locations. Location
 * batches are written into path segments and collector data into metrics, while pause, stop and
 * periodic checkpoints trigger saves. track() must be called first: it creates the
 * TracksRepositoryLiveData and an OAMediatorLiveData that joins it with an optional
 * TemplateLiveData. That template loads a tour or track, or a navigation route computed from it,
 * and feeds its geometry and category back into the recording. The path is kept ending with a
 * single-point follow-up segment at the newest location, preceded by the segment being recorded;
 * openNewSegment, onLocationsUpdated and save all rely on that layout.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.geocoding.ReverseGeocoder
import com.zendelix.geocoding.ContextGeocoderSource
import com.zendelix.geocoding.BasicGeocoderSource
import com.zendelix.geo.GeoAddress
import com.zendelix.mountnpass.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OAX
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.api.livedata.TracksRepositoryLiveData
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.api.livedata.OAMediatorLiveData
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.map.style.UserMaps
import com.zendelix.showcase.viewmodel.MapViewModel.State
import com.zendelix.showcase.framework.Logger
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import com.zendelix.showcase.framework.util.LocationConverter.toLocation
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import com.zendelix.showcase.navigation.NavigationHelper
import com.zendelix.units2.UnitConversions
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData

class TrackingCoordinator(
    private val application: Application,
    private val routeCourseManager: RouteCourseManager
) : DataCollector.Listener, RouteCourseManager.Listener {

    /**
     * Emitted once the save that follows a STOPPED state has finished.
     */
    enum class NavigationEvent {
        EDIT_TRACK
    }

    /**
     * What the joined live data emits: the current track plus the template geometry, if any;
     * either may be null.
     */
    data class TrackingData(val track: Track?, val template: GeoJsonFeatureCollection?)

    /**
     * A loaded template: the geometry to follow and the category tree entry matched to the
     * template's category.
     */
    class TemplateData(
        val featureCollection: GeoJsonFeatureCollection,
        val category: CategoryTree
    )

    /**
     * NONE means no template, TEMPLATE uses the template's own normalized geometry, and NAVIGATION
     * asks the navigation module for a route built from it.
     */
    enum class TemplateMode {
        NONE,
        TEMPLATE,
        NAVIGATION,
    }

    // Publishes every track update; on the first track it also restores a template's state and starts the course manager
    private class TrackingTrackCallback(
        private val dataLiveData: ReceiverMediatorLiveData<TrackingData>,
        private val coordinator: TrackingCoordinator,
        private val trackLiveData: TracksRepositoryLiveData,
        private val templateName: String?,
        private val startNow: Boolean
    ) : (Track?) -> Unit {

        override fun invoke(track: Track?) = handleTrack(track)

        fun handleTrack(track: Track?) {
            // The joined data has no value until the first track emission, so a null value marks
            // the initial attach; the template part of the previous value is carried over.
            val isInitialAttach = dataLiveData.value == null
            dataLiveData.value = TrackingData(track, dataLiveData.value?.template)

            if (isInitialAttach && track != null) {
                // Later geocoder lookups and settings are tied to this id, so a restart can resume
                // the same recording.
                coordinator.geocoder.updateTrackId(track.id)
                coordinator.trackingSettings.setRecordingTrackId(track.id)

                // The name holds the ooiId given to track(), so collector state is rebuilt only
                // when an existing track was opened by id, and it always resumes as PAUSED.
                templateName?.also {
                    coordinator.recoverState(track, DataCollector.State.PAUSED)
                }

                if (startNow) {
                    coordinator.routeCourseManager.start()
                }
            }
        }
    }

    /**
     * Pairs a loaded ooi with the routing category tree for its type, so the next chain step has
     * both.
     */
    private class DetailedWithCategoryPairMapper(private val detailed: OoiDetailed) : (CategoryTree) -> Pair<OoiDetailed, CategoryTree> {

        override fun invoke(tree: CategoryTree) = pairWith(tree)

        fun pairWith(tree: CategoryTree) = Pair(detailed, tree)
    }

    /**
     * Turns a routing source into its raw value for the comma-joined inputSources property.
     */
    private object RoutingSourceRawValueMapper : (RoutingModule.RoutingSource) -> CharSequence {

        override fun invoke(source: RoutingModule.RoutingSource) = rawValueOf(source)

        fun rawValueOf(source: RoutingModule.RoutingSource): CharSequence = source.mRawValue
    }

    /**
     * Pairs each incoming collection with the tree fixed at construction. The B and C variants
     * behave the same; each serves one of the three navigation requests.
     */
    private class FeatureCollectionCategoryPairMapperA(private val tree: CategoryTree) : (GeoJsonFeatureCollection) -> Pair<GeoJsonFeatureCollection, CategoryTree> {
        override fun invoke(collection: GeoJsonFeatureCollection) = pairWith(collection)

        fun pairWith(collection: GeoJsonFeatureCollection) = Pair(collection, tree)
    }

    private class FeatureCollectionCategoryPairMapperB(private val tree: CategoryTree) : (GeoJsonFeatureCollection) -> Pair<GeoJsonFeatureCollection, CategoryTree> {
        override fun invoke(collection: GeoJsonFeatureCollection) = pairWith(collection)

        fun pairWith(collection: GeoJsonFeatureCollection) = Pair(collection, tree)
    }

    private class FeatureCollectionCategoryPairMapperC(private val tree: CategoryTree) : (GeoJsonFeatureCollection) -> Pair<GeoJsonFeatureCollection, CategoryTree> {
        override fun invoke(collection: GeoJsonFeatureCollection) = pairWith(collection)

        fun pairWith(collection: GeoJsonFeatureCollection) = Pair(collection, tree)
    }

    /**
     * Private mutable side, exposed read-only through navigationEvent.
     */
    private val _navigationEvent = SingleLiveEvent<NavigationEvent>()
    val navigationEvent: LiveData<NavigationEvent> = _navigationEvent

    /**
     * BUSY while a template loads, ERROR when a template load yields null, and IDLE otherwise.
     */
    private val _progressState = MutableLiveData(State.IDLE)
    val progressState: LiveData<State> = _progressState

    /**
     * Null until track() runs; every track mutation goes through its update() and the coordinator
     * reads the current track from its value.
     */
    private var track: TracksRepositoryLiveData? = null
    private var template: TemplateLiveData? = null
    /**
     * Also serves as the "track() was called" marker: updateTemplateLiveData throws while it is
     * null, and track() returns it unchanged once set.
     */
    private var joinedData: OAMediatorLiveData<TrackingData>? = null

    /**
     * Keeps the periodic save in onDataUpdated to once per 120-second boundary, even when several
     * data updates land within the same second.
     */
    private var alreadySavedWithinTimeInterval = false

    /**
     * Snapshots taken in openNewSegment; onLocationsUpdated subtracts them so that each new
     * segment's summary and locations cover only that segment.
     */
    private var previousDataAtSegmentStart: DataCollectorBundle? = null
    private var previousLocationsAtSegmentStart: List<Location>? = null

    private val oa = OAX(application)
    private val trackingSettings = TrackingSettings(application)
    /**
     * Tries the context-based source first, then the basic one, in the order they were added.
     */
    private val geocoder: ReverseGeocoder = ReverseGeocoder.create()
        .add(ContextGeocoderSource(application))
        .add(BasicGeocoderSource())

    /**
     * Used until the async category tree load or a template provides a real track category.
     */
    private val fallbackTrackingCategory: CategoryTree =
        CategoryTree.builder().id("5643").title("")
            .ooiType(OoiType.TRACK)
            .routing(RoutingModule.DEFAULT_ROUTING)
            .build()

    private var trackingCategory: CategoryTree = fallbackTrackingCategory

    private var developerMode = OAApplication.getDeveloperSettings(application)

    init {
        // Loads the track category tree in the background; the result is applied only if nothing
        // else has replaced the fallback by then.
        oa.category().loadTree(OoiType.TRACK).async { tree ->
            if (trackingCategory != fallbackTrackingCategory) return@async

            // Prefers the first child of the first top-level category, and falls back to the first
            // top-level category.
            val category = tree?.categories?.firstOrNull()?.categories?.firstOrNull()
                ?: tree?.categories?.firstOrNull()
            if (category != null) {
                trackingCategory = category

                // A track created before this callback got the fallback category in its bundle, so
                // it is rewritten with the loaded one.
                track?.value?.let {
                    track?.update(
                        it.newBuilder()
                            .category(trackingCategory)
                            .build()
                    )
                }
            }
        }

        // The same object is registered under both listener interfaces; the casts choose which
        // registerListener overload is used.
        routeCourseManager.registerListener(this as DataCollector.Listener)
        routeCourseManager.registerListener(this as RouteCourseManager.Listener)
    }

    fun removeTemplate() {
        updateTemplateLiveData(TemplateMode.NONE, null)
    }

    fun updateTemplate(templateMode: TemplateMode, templateId: String, deleteTemplate: Boolean = false) {
        updateTemplateLiveData(templateMode, templateId, deleteTemplate)
    }

    /**
     * Swaps the template source on the joined data, stopping the old template before the new one
     * starts loading.
     */
    private fun updateTemplateLiveData(
        templateMode: TemplateMode,
        templateId: String?,
        deleteTemplate: Boolean = false
    ) {
        // A template needs the joined data to attach to, so track() must have run first.
        val data = joinedData
            ?: throw IllegalStateException("Method must only be called after track() was called")

        // Switching only the mode, or only the id, still reloads.
        if (template?.templateMode == templateMode && template?.templateId == templateId) {
            // Nothing changed
            return
        }

        // Persists the mode, including NONE when the template is removed.
        trackingSettings.updateTemplateMode(templateMode)

        // The field is cleared before stop() and removeSource(), so nothing reading template
        // meanwhile sees the detached instance.
        if (template != null) {
            val oldTemplate = template!!
            template = null
            oldTemplate.stop()
            data.removeSource(oldTemplate)
        }

        // A non-null id starts a new TemplateLiveData and marks progress BUSY until its first
        // emission; a null id means removal.
        val new = if (templateId != null) {
            _progressState.value = State.BUSY
            TemplateLiveData(application, templateMode, templateId, deleteTemplate).also {
                template = it
                it.start()
            }
        } else {
            _progressState.value = State.IDLE
            template = null
            null
        }

        if (new != null) {
            // A null emission means the template could not be loaded or its type is not supported,
            // which shows as ERROR and clears the template from the tracking data.
            data.addSource(new) { templateData ->
                _progressState.value = if (templateData == null) State.ERROR else State.IDLE
                updateTrackingDataWithTemplate(templateData)
            }
        } else {
            // On removal the route matcher and the template geometry are cleared at once.
            updateTrackingDataWithTemplate(null)
        }
    }

    /**
     * Reloads the current template, for example after ERROR; does nothing when there is no
     * template.
     */
    fun tryReloadTemplate() {
        template?.let {
            _progressState.value = State.BUSY
            it.forceRefresh()
        }
    }

    /**
     * Idempotent: later calls return the first joined data, and their arguments are ignored.
     */
    fun track(ooiId: String? = null, startDirectly: Boolean = false): LiveData<TrackingData> {
        if (joinedData != null) {
            return joinedData as LiveData<TrackingData>
        }

        // A null ooiId lets the repository live data create a new track from the bundle; a
        // non-null id opens an existing one.
        track = TracksRepositoryLiveData(
            application, ooiId,
            Bundle().apply {
                // The default title embeds the current date and time in the locale's date-time
                // format.
                putString(
                    "title",
                    PlaceholderFormatter.from(application, R.string.default_title_tracking)
                        .valueParam(DateFormat.getDateTimeInstance().format(Date()))
                        .format()
                )
                // The category is captured at this moment, so it may still be the fallback; the
                // init callback or a template updates it later.
                putString("category_title", trackingCategory.title)
                putString("category_id", trackingCategory.id)
                // Recorded tracks are created with syncing switched off.
                putBoolean("allowed_to_sync", false)
            }
        )
        track!!.start()

        joinedData = OAMediatorLiveData<TrackingData>(application)
        val data = joinedData!!
        // Each track change re-emits with the template's feature collection; the first track also
        // recovers a continued recording and starts it when asked to.
        data.addSource(track!!, TrackingTrackCallback(data, this, track!!, ooiId, startDirectly))
        data.start()

        return joinedData as LiveData<TrackingData>
    }

    /**
     * Applies a template, or its absence, to route matching, to the emitted data and to the track
     * category.
     */
    private fun updateTrackingDataWithTemplate(templateData: TemplateData?) {
        val data = joinedData ?: return

        // Route matching runs only with navigation enabled and a template present; in every other
        // case the matcher is cleared.
        val useRouteMatching = NavigationHelper.isNavigationEnabled(application)
        routeCourseManager.routeMatcher = (
            if (useRouteMatching && templateData != null) {
                RouteMatcher(templateData.featureCollection)
            } else null
        )

        data.value = TrackingData(data.value?.track, templateData?.featureCollection)

        if (templateData != null) {
            // The template may be a tour, so its category is rebuilt as a TRACK category before it
            // goes onto the recording.
            trackingCategory =
                templateData.category.newBuilder().ooiType(OoiType.TRACK).build()
            track?.value?.let {
                updateData(
                    it.newBuilder().category(trackingCategory).build()
                )
            }
        }
    }

    /**
     * Unregisters both listener roles, stops the joined data and cancels pending OAX requests; the
     * track live data field is left set.
     */
    fun release() {
        routeCourseManager.unregisterListener(this as DataCollector.Listener)
        routeCourseManager.unregisterListener(this as RouteCourseManager.Listener)
        joinedData?.stop()
        joinedData = null
        template = null
        oa.cancel()
    }

    /**
     * Returns false when track() has not been called yet.
     */
    fun addImage(image: Image): Boolean {
        return track?.addImage(image) ?: false
    }

    fun updateData(data: Track) {
        track?.update(data)
    }

    fun canSave(): Boolean {
        return track?.canSave() ?: false
    }

    /**
     * Ends the segment being recorded at the newest location and starts a new one; it returns null
     * unless the path already has at least a recorded segment and its follow-up.
     */
    fun openNewSegment(): Segment? {
        val currentTrack = track ?: return null
        val oldData = currentTrack.value ?: return null
        val oldPath = oldData.path
        var oldSegments = oldPath?.segments?.size ?: 0
        if (oldSegments < 2) return null

        // Collector totals and the location count at this point become the baseline that
        // onLocationsUpdated subtracts for the new segment.
        previousDataAtSegmentStart = routeCourseManager.latestData
        previousLocationsAtSegmentStart = routeCourseManager.latestLocations

        // Without any recorded location there is no split point, so nothing changes.
        val lastLocation = previousLocationsAtSegmentStart?.lastOrNull() ?: return null
        val lastApiLocation = lastLocation.toApiLocation()
        // Both new segments start as a single point at the split location, with that location's
        // time as their only timestamp.
        val firstGeoJson = LineString.builder().coordinates(
            listOf(
                lastApiLocation
            )
        ).build()
        val firstSegmentData = GeoJsonFeatureCollection.builder().features(
            listOf(
                firstGeoJson.asFeature(
                    createSegmentProperties(listOf(lastLocation.time))
                )
            )
        ).build()

        val firstSegment = Segment.builder()
            .from(firstSegmentData)
            .meta(
                Segment.Meta.builder()
                    .point(lastApiLocation)
                    .inputType(InputType.RECORDED)
                    .build()
            )
            .build()

        // Titles and addresses the segment asynchronously; the lookup finds it again by id once
        // the path has been updated below.
        performGeocoderLookup(firstSegment, lastLocation)

        val secondSegment = Segment.builder()
            .from(firstSegmentData)
            .meta(
                Segment.Meta.builder()
                    .point(lastApiLocation)
                    .inputType(InputType.RECORDED)
                    .build()
            )
            .build()

        // The trailing follow-up segment (index size - 1) becomes firstSegment and secondSegment
        // is appended. For example, 2 segments [recorded, follow-up] become [recorded, first,
        // second], so the next location batch fills first and second takes the follow-up role.
        track?.update(
            oldData.newBuilder().path(
                LocationConverter.convert(oldData.path).replace(oldSegments - 1, firstSegment)
                    .add(secondSegment)
                    .build()
            ).build()
        )

        return firstSegment
    }

    /**
     * Stores per-coordinate timestamps as a "times" array in the feature properties.
     */
    private fun createSegmentProperties(times: List<Long>): ObjectNode {
        return ObjectMappers.getSharedMapper().createObjectNode()
            .putPOJO("times", times)
    }

    fun addWaypointInformation(
        id: String,
        title: String,
        icon: WaypointIcon,
        description: String?
    ) {
        updateWaypointInformation(id, title, icon, description)
    }

    fun deleteWaypointInformation(id: String) {
        // Passing nulls clears the title, icon and description, and removes the matching waypoint
        // below.
        updateWaypointInformation(id, null, null, null)
    }

    /**
     * Sets or clears waypoint metadata on the segment with this id and keeps the track's waypoint
     * list in line; unknown ids are ignored.
     */
    private fun updateWaypointInformation(
        id: String,
        title: String?,
        icon: WaypointIcon?,
        description: String?
    ) {
        var title = title
        val currentTrack = track ?: return
        val oldData = currentTrack.value ?: return
        val oldPath = oldData.path ?: return

        val index = LocationConverter.indexOfSegment(oldPath, id)
        if (index < 0 || index >= oldPath.segments.size) {
            return
        }

        val oldSegment = oldPath.segments[index] ?: return

        // Giving an icon without a title falls back to the location name of the segment point,
        // then to a generic string, so title is non-null whenever icon is non-null.
        if (icon != null && title == null) {
            val address = oldSegment.point?.let { LocationConverter.locationName(it, application) }
            if (address != null) {
                title = address
            }
            if (title == null) {
                title = application.getString(R.string.manually_waypoint)
            }
        }

        val newSegment = oldSegment.newBuilder()
            .meta(
                LocationConverter.toMetaBuilder(oldSegment.meta)
                    .title(title)
                    .waypointIcon(icon?.name)
                    .waypointDescription(description)
                    .build()
            )
            .build()

        val waypoints = oldData.waypoints?.toMutableList() ?: mutableListOf()
        if (newSegment.point != null) {
            // Waypoints are matched by position rather than id: if the segment already had an
            // icon, the waypoint nearest to its point is taken to be its old one and removed.
            if (oldSegment.meta?.waypointIcon != null) {
                waypoints.minByOrNull {
                    it.point.distanceTo(newSegment.point!!)
                }?.let {
                    waypoints.remove(it)
                }
            }
            // title!! holds because the block above assigns a title whenever an icon is given.
            if (icon != null) {
                waypoints += Waypoint.builder().title(title!!).icon(icon).description(description)
                    .point(newSegment.point!!).build()
            }
        }

        track?.update(oldData.newBuilder().path(oldPath.newBuilder().replace(index, newSegment).build()).waypoints(waypoints).build())
    }

    /**
     * Pause and stop both save; a stop also clears the remembered recording id and requests the
     * edit screen once the save has finished.
     */
    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
        when (current) {
            DataCollector.State.PAUSED -> save(false, null)
            DataCollector.State.STOPPED -> {
                trackingSettings.setRecordingTrackId(null)
                save(false) {
                    _navigationEvent.value = NavigationEvent.EDIT_TRACK
                }
            }
            else -> {
            }
        }
    }

    /**
     * Rewrites the segment being recorded and its follow-up from the full location list the
     * collector passes in.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        val currentTrack = track ?: return
        val oldData = currentTrack.value ?: return

        // Fewer than two locations are ignored.
        if (locations.size < 2) return

        val oldPath = oldData.path
        val oldSegments = oldPath?.segments?.size ?: 0
        // The path ends [..., recording, follow-up], so the recording segment sits at size - 2;
        // with fewer than 2 segments this index is negative and a new pair is appended instead.
        val currentSegmentIndex = oldSegments - 2

        // Locations recorded before the current segment was opened are skipped, except the last of them
        val bulkCount = (previousLocationsAtSegmentStart?.size ?: 0).coerceAtMost(locations.size)
        // Example: with 10 locations at the segment start and 15 now, bulkCount is 10 and
        // takeLast(6) keeps indices 9 to 14. With no snapshot bulkCount is 0 and takeLast(size +
        // 1) returns the whole list. At least one location is always kept, so apiLocations is
        // never empty below.
        val newLocations = locations.takeLast(locations.size - bulkCount + 1)

        var minElevation: Double? = null
        var maxElevation: Double? = null
        var maxSpeed: Float? = null

        val apiLocations = mutableListOf<ApiLocation>()
        val timestamps = mutableListOf<Long>()

        for (location in newLocations) {
            apiLocations += location.toApiLocation()
            timestamps += location.time

            // Elevation and speed extremes come only from locations that report them; when none
            // do, they stay null.
            if (location.hasAltitude()) {
                minElevation = if (minElevation == null) location.altitude else min(
                    minElevation,
                    location.altitude
                )
                maxElevation = if (maxElevation == null) location.altitude else max(
                    maxElevation,
                    location.altitude
                )
            }
            if (location.hasSpeed()) {
                maxSpeed = if (maxSpeed == null) location.speed else max(
                    maxSpeed,
                    location.speed
                )
            }
        }

        // The last coordinate of the segment before the recording one, used to join the two lines.
        val lastApiLocationOfLastFinishedSegment = oldPath?.segments?.getOrNull(
            currentSegmentIndex - 1
        )?.asGeoJson()?.joinedCoordinates()?.lastOrNull()

        val firstApiLocationOfLastNewSegment = apiLocations.firstOrNull()

        if (lastApiLocationOfLastFinishedSegment != null && firstApiLocationOfLastNewSegment != null) {
            val distance = lastApiLocationOfLastFinishedSegment.distanceTo(firstApiLocationOfLastNewSegment)
            // If the new segment does not start within 0.1 of the previous one's end, that end
            // point is put in front so the drawn line has no gap.
            if (distance > 0.1f) {
                apiLocations.add(0, lastApiLocationOfLastFinishedSegment)
            }
        }

        // Totals at the segment start, in whole units; they are 0 without a snapshot, so the first
        // segment's summary equals the track metrics.
        val previousTotalAscent = previousDataAtSegmentStart?.totalAscent?.toInt() ?: 0
        val previousTotalDescent = previousDataAtSegmentStart?.totalDescent?.toInt() ?: 0
        val previousTotalDistance = previousDataAtSegmentStart?.totalDistance?.toInt() ?: 0
        val previousRecordedDuration =
            previousDataAtSegmentStart?.recordedMilliseconds?.let { UnitConversions.time().millisToMinutes(it) } ?: 0.0

        // Per-segment values are track totals minus the segment-start baseline; for example, an
        // ascent metric of 300 with a baseline of 120 gives 180. Max speed is stored in km/h.
        val summary = mapOf(
            "ascent" to oldData.metrics?.elevation?.ascent?.let { it - previousTotalAscent },
            "descent" to oldData.metrics?.elevation?.descent?.let { it - previousTotalDescent },
            "length" to oldData.metrics?.length?.let { it - previousTotalDistance },
            "duration" to oldData.metrics?.duration?.minimal?.let { it - previousRecordedDuration },
            "minAltitude" to minElevation,
            "maxAltitude" to maxElevation,
            "maxSpeed" to maxSpeed?.let { UnitConversions.speed().metersPerSecondToKilometersPerHour(it.toDouble()) },
        )

        val newGeoJson = LineString.builder().coordinates(apiLocations).build()
        val newSegmentData = GeoJsonFeatureCollection.builder().features(
            listOf(
                newGeoJson.asFeature(
                    createSegmentProperties(timestamps)
                )
            )
        ).set("meta", summary).build()

        // An existing segment at the index is refilled with the new geometry and keeps its id and
        // metadata; otherwise a new RECORDED segment anchored at the first new location is
        // created.
        val segmentToUpdate = oldData.path?.segments?.getOrNull(currentSegmentIndex)
        var created = false
        val currentSegment = if (segmentToUpdate != null) {
            segmentToUpdate.newBuilder()
                .from(newSegmentData)
                .build()
        } else {
            created = true

            val firstLocation = newLocations.firstOrNull()

            val addedSegment = Segment.builder().from(
                newSegmentData
            ).meta(
                Segment.Meta.builder()
                    .point(firstLocation?.toApiLocation())
                    .inputType(InputType.RECORDED)
                    .build()
            ).build()

            // Only newly created segments get a geocoder lookup; refilled ones keep the address
            // they already have.
            if (firstLocation != null) {
                performGeocoderLookup(addedSegment, firstLocation)
            }

            addedSegment
        }

        // The follow-up always becomes a single point at the newest location with its timestamp,
        // which is what openNewSegment and save expect.
        val followUpSegmentData = GeoJsonFeatureCollection.builder().features(
            listOf(
                LineString.builder().coordinates(
                    listOf(
                        apiLocations.last()
                    )
                ).build().asFeature(
                    createSegmentProperties(listOf(timestamps.last()))
                )
            )
        ).build()

        val currentSegmentForFollowUp = Segment.builder()
            .from(followUpSegmentData)
            .meta(
                Segment.Meta.builder()
                    .point(apiLocations.last())
                    .inputType(InputType.RECORDED)
                    .build()
            )
            .build()

        // A created segment is appended together with its follow-up; otherwise both slots at index
        // and index + 1 are replaced in place.
        val updatedPath = if (created) {
            LocationConverter.convert(oldData.path).add(currentSegment).add(currentSegmentForFollowUp).build()
        } else LocationConverter.convert(oldData.path).replace(
            currentSegmentIndex,
            currentSegment
        ).replace(
            currentSegmentIndex + 1,
            currentSegmentForFollowUp
        ).build()

        track?.update(
            oldData.newBuilder()
                .path(updatedPath)
                .rawGeoJson(LineString.builder().coordinates(
                    routeCourseManager.originalLocations.map { it.toApiLocation() }
                ).build())
                .point(
                    if (oldData.point == null && created) {
                        currentSegment.meta!!.point
                    } else {
                        oldData.point
                    }
                )
                .build()
        )
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    /**
     * Copies the collector totals into the track metrics, converting recorded time to minutes, and
     * triggers saves.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        val currentTrack = track ?: return
        val oldData = currentTrack.value ?: return
        val oldPath = oldData.path ?: return

        // Metrics are written only once the path has at least one segment.
        if (oldPath.segments.isNullOrEmpty()) return

        val metrics = LocationConverter.convert(oldData.metrics).length(
            data.totalDistance.toInt()
        ).duration(Duration.builder().minimal(
            UnitConversions.time().millisToMinutes(data.recordedMilliseconds)
        ).build()).elevation(Elevation.builder()
            .ascent(data.totalAscent.toInt())
            .descent(data.totalDescent.toInt())
            .maxAltitude(data.maxAltitude.toInt())
            .minAltitude(data.minAltitude.toInt())
            .build()).build()

        // Noting canSave() before the update lets the first update that makes the track saveable
        // trigger an immediate save.
        val couldSaveBeforeUpdate = canSave()

        track?.update(
            oldData.newBuilder()
            .texts(oldData.texts.toTextsBuilder().shortText(createDebugOutput(data)).build())
            .metrics(metrics).build()
        )

        val saveIfNeeded = !couldSaveBeforeUpdate && canSave()

        // Otherwise saves on every 120-second mark of recorded time; for example, 240000 ms gives
        // 240 s and 240 % 120 == 0. The flag lets only the first update at each mark save, and the
        // first update after the mark clears it again.
        if (saveIfNeeded || (data.recordedMilliseconds / 1000) % 120 == 0L) {
            if (saveIfNeeded) {
                Logger.debug("javaClass", "Initial save of the track object")
            }

            if (!alreadySavedWithinTimeInterval) {
                save(false, null)
                alreadySavedWithinTimeInterval = true
            }
        } else {
            alreadySavedWithinTimeInterval = false
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        // A route that goes away, such as the navigation ending, also drops the template.
        if (newRoute == null) {
            removeTemplate()
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
    }

    /**
     * Tidies the path, stamps the recording category and RECORDED input type, updates the track,
     * and then saves it through the repository.
     */
    private fun save(triggerSync: Boolean = false, callback: (() -> Unit)? = null) {
        val currentTrack = track ?: return
        val oldData = currentTrack.value ?: return
        val oldPath = oldData.path ?: return
        val pathBuilder = oldPath.newBuilder()
        val segments = oldPath.segments
        // Index of the last segment, normally the single-point follow-up.
        val currentSegmentIndex = (segments?.size ?: 0) - 1

        // Drops the last segment when it only repeats the single point of the segment before it
        val lastApiLocationOfLastFinishedSegment = segments?.getOrNull(
            currentSegmentIndex - 1
        )?.asGeoJson()?.joinedCoordinates()
        val firstApiLocationOfLastNewSegment = segments?.getOrNull(
            currentSegmentIndex
        )?.asGeoJson()?.joinedCoordinates()
        // With at least 3 segments, a follow-up and previous segment that are both single points
        // within 0.1 of each other mean a split with nothing recorded after it, so the duplicate
        // follow-up is dropped.
        if (currentSegmentIndex > 1
            && firstApiLocationOfLastNewSegment?.size == 1
            && lastApiLocationOfLastFinishedSegment?.size == 1
            && firstApiLocationOfLastNewSegment.last().distanceTo(
                lastApiLocationOfLastFinishedSegment.last()
            ) <= 0.1f
        ) {
            pathBuilder.remove(currentSegmentIndex)
        }

        pathBuilder.meta(LocationConverter.toMetaBuilder(oldPath.meta).inputType(InputType.RECORDED).build())

        track?.update(
            oldData.newBuilder().category(trackingCategory)
                .bbox(oldPath.bbox ?: oldData.bbox)
                .path(
                    pathBuilder.build()
                )
                .build()
        )

        // The callback runs from saveAndThen, so the STOPPED navigation event fires only after
        // saving.
        track?.saveAndThen(triggerSync) { callback?.invoke() }
    }

    /**
     * Resolves the address off the main flow with the reverse geocoder and writes it into the
     * segment's metadata; if the lookup yields nothing, an address built from the location is used
     * instead.
     */
    private fun performGeocoderLookup(segment: Segment, location: Location) {
        oa.util().block {
            geocoder.resolve(location)
        }.async { address: GeoAddress? ->
            val address = address ?: GeoAddress(location)

            val currentTrack = track ?: return@async
            val oldData = currentTrack.value ?: return@async
            val oldPath = oldData.path ?: return@async

            // The track may have changed while the lookup ran, so the segment is found again by
            // id; if it has been removed, the result is dropped.
            val index = LocationConverter.indexOfSegment(oldPath, segment.id)
            if (index == -1) return@async

            val oldSegment = oldPath.segments[index] ?: return@async

            val newSegment = oldSegment.newBuilder()
                .meta(
                    LocationConverter.toMetaBuilder(oldSegment.meta)
                        .title(oldSegment.meta?.title ?: address.title())
                        .point(location.toApiLocation())
                        .address(LocationConverter.convert(address))
                        .build()
                ).build()

            track?.update(
                oldData.newBuilder().path(oldPath.newBuilder().replace(index, newSegment).build()).point(
                    if (oldData.point == null && index == 0) {
                        newSegment.meta!!.point
                    } else {
                        oldData.point
                    }
                ).build()
            )
        }
    }

    /**
     * Rebuilds collector state from a saved track so that recording can resume: locations come
     * from the path geometry and totals from the path summary, while momentary values such as
     * current speed, pace and GPS quality start at zero.
     */
    private fun recoverState(track: Track, state: DataCollector.State) {
        val originalLocations = track.path?.asGeoJson()?.joinedCoordinates()?.map {
            it.toLocation()
        } ?: arrayListOf()

        val dataCollectorBundle = DataCollectorBundle()

        // These read path and summary directly, while originalLocations above handles a null path.
        dataCollectorBundle.totalAscent = track.path.meta.summary.ascent
        dataCollectorBundle.totalDescent = track.path.meta.summary.descent
        dataCollectorBundle.totalDistance = track.path.meta.summary.length
        dataCollectorBundle.minAltitude = track.path.meta.summary.minAltitude ?: 0.0
        dataCollectorBundle.maxAltitude = track.path.meta.summary.maxAltitude ?: 0.0

        dataCollectorBundle.currentAltitude = originalLocations.lastOrNull { it.hasAltitude() }?.altitude ?: 0.0
        dataCollectorBundle.currentSpeed = 0.0
        // The summary holds km/h, the bundle m/s.
        dataCollectorBundle.maxSpeed = (track.path.meta.summary.maxSpeed ?: 0.0) / 3.6
        dataCollectorBundle.averageSpeed = 0.0
        dataCollectorBundle.totalAverageSpeed = 0.0

        dataCollectorBundle.acceleration = 0.0
        dataCollectorBundle.minutesPerMeter = 0.0
        dataCollectorBundle.averageMinutesPerMeter = 0.0
        dataCollectorBundle.metersPerMinute = 0.0
        dataCollectorBundle.averageMetersPerMinute = 0.0
        dataCollectorBundle.climbRate = 0.0

        dataCollectorBundle.bearing = originalLocations.lastOrNull { it.hasBearing() }?.bearing ?: 0f

        // The summary holds minutes; all of it counts as moving time, and paused time restarts at
        // zero.
        dataCollectorBundle.recordedMilliseconds = UnitConversions.time().minutesToMillis(track.path.meta.summary.duration)
        dataCollectorBundle.movedMilliseconds = UnitConversions.time().minutesToMillis(track.path.meta.summary.duration)
        dataCollectorBundle.pausedMilliseconds = 0L

        dataCollectorBundle.gpsAccuracy = 0f
        dataCollectorBundle.gpsSignalStrength = 0

        // The position resumes at the last recorded coordinate, or 0,0 when there is none.
        dataCollectorBundle.latitude = originalLocations.lastOrNull()?.latitude ?: 0.0
        dataCollectorBundle.longitude = originalLocations.lastOrNull()?.longitude ?: 0.0
        
        routeCourseManager.recoverState(dataCollectorBundle, originalLocations, state)
    }

    /**
     * Builds the developer-mode short text from the collector bundle; outside developer mode it
     * returns null, which onDataUpdated writes into the short text.
     */
    private fun createDebugOutput(data: DataCollectorBundle): String? {
        return if (developerMode?.isDeveloperModeEnabled() == true) {
            "TotalDistance: ${LocationConverter.convert(data.totalDistance)} m\n" +
                    "TotalAscent: ${LocationConverter.convert(data.totalAscent)} m\n" +
                    "TotalDescent: ${LocationConverter.convert(data.totalDescent)} m\n" +
                    "MinAltitude: ${LocationConverter.convert(data.minAltitude)} m\n" +
                    "MaxAltitude: ${LocationConverter.convert(data.maxAltitude)} m\n" +
                    "AverageSpeed: ${LocationConverter.convert(UnitConversions.speed().metersPerSecondToKilometersPerHour(data.averageSpeed), 2)} km/h\n" +
                    "MaxSpeed: ${UnitConversions.speed().metersPerSecondToKilometersPerHour(data.maxSpeed)} km/h\n" +
                    "AscentPerDistance: ${LocationConverter.convert((data.totalAscent / data.totalDistance) * 100.0, 2)} %"
        } else {
            null
        }
    }

    /**
     * Loads a tour or track by id and emits it as TemplateData, or null when it cannot be used;
     * every change of the user's map style triggers another load.
     */
    private class TemplateLiveData(
        application: Application,
        val templateMode: TemplateMode,
        val templateId: String,
        private val deleteTemplate: Boolean
    ) : OALiveData<TemplateData>(application) {

        /**
         * Kept so the forever-observer can be removed again, both on re-registration and on stop.
         */
        private var userMapsObserver: Observer<UserMaps?>? = null

        /**
         * Calls back with the routing sources of the current map style's base each time the user
         * maps emit a style; emissions without maps or style are skipped.
         */
        private fun loadMapSources(callback: (Set<RoutingModule.RoutingSource>) -> Unit) {
            val userMapsLiveData = UserMapsLiveData.getInstance(application)
            // Only one observer is active at a time, so repeated refreshes do not stack loads.
            userMapsObserver?.let { userMapsLiveData.removeObserver(it) }
            userMapsLiveData.observeForever(Observer<UserMaps?> {
                if (it == null) return@Observer
                val mapStyle = it.getMapStyle(application) ?: return@Observer

                callback(LocationConverter.routingSourcesOf(mapStyle.base).toSet())
            }.also { userMapsObserver = it })
        }

        override fun stop() {
            super.stop()
            // The observer is removed only if the live data is no longer started after
            // super.stop().
            if (!started) userMapsObserver?.let { UserMapsLiveData.getInstance(application).removeObserver(it) }
        }

        override fun forceRefresh() {
            // Set only when navigation and developer mode are both on; the result then carries the
            // template geometry as "inputRoute".
            var inputRoute: GeoJson? = null

            loadMapSources { sources ->
                oa.contents().loadOoi(templateId).chain { ooi ->
                    oa.routing().loadTree(ooi.type).transform(DetailedWithCategoryPairMapper(ooi))
                }
                    .chain { templateOoiAndTree ->
                        val geoJson = when (templateOoiAndTree.first.type) {
                            // Only tours and tracks provide a geometry; any other type completes
                            // with null, which the coordinator shows as ERROR.
                            OoiType.TOUR -> (templateOoiAndTree.first as Tour).geoJson
                            OoiType.TRACK -> (templateOoiAndTree.first as Track).geoJson
                            else -> return@chain ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(null) // template not supported
                        }

                        // The matching category node for the template's category id is looked up
                        // in the tree; if none matches, the result is also null.
                        val tree = templateOoiAndTree.second.let { LocationConverter.findCategoryTree(it, templateOoiAndTree.first.category.id) }
                            ?: return@chain ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(null)

                        if (NavigationHelper.isNavigationEnabled(application)
                            && OAApplication.getDeveloperSettings(application)?.isDeveloperModeEnabled() == true
                        ) {
                            inputRoute = geoJson
                        }

                        val request = if (templateMode == TemplateMode.NAVIGATION) {
                            val module = oa.navigation()

                            // Navigation requests get 60-second connect, write and read timeouts;
                            // TimeUnit turns 60 s into 60000 ms.
                            val timeout = TimeUnit.SECONDS.toMillis(60)
                            module.configuration = module.configuration.newBuilder()
                                .connectTimeout(timeout)
                                .writeTimeout(timeout)
                                .readTimeout(timeout)
                                .build()

                            val languageCode = NavigationUtils.fallbackLanguage(application)

                            // The developer setting can skip snapping to the network; it is false
                            // when no settings exist.
                            val skipSnap = OAApplication.getDeveloperSettings(application.applicationContext)?.skipSnapToNetwork() ?: false

                            val query = NavigationQuery.builder()
                                .sources(sources)
                                .profile(tree.routing?.routingProfile)
                                .speed(tree.routing?.speed?.default)
                                .skipSnapToNetwork(skipSnap)
                                .fallbackLanguageCode(languageCode)
                                .build()

                            // Owned content that has not been synced is routed from its geometry
                            // when it has crossing features, with snapping forced off, and by id
                            // otherwise; all other content is routed by id.
                            if (RepositoryManager.instance(application).utils().isOwnedContent(templateOoiAndTree.first) &&
                                RepositoryManager.instance(application).utils().isUnsyncedContent(templateOoiAndTree.first)) {
                                if (NavigationUtils.containsCrossingFeatures(geoJson)) {
                                    module.loadNavigationGeoJson(
                                        geoJson,
                                        query.newBuilder().skipSnapToNetwork(true).build()
                                    ).transform(FeatureCollectionCategoryPairMapperA(tree))
                                } else {
                                    module.loadNavigationGeoJson(templateOoiAndTree.first.id, query)
                                        .transform(FeatureCollectionCategoryPairMapperB(tree))
                                }
                            } else {
                                module.loadNavigationGeoJson(templateOoiAndTree.first.id, query)
                                    .transform(FeatureCollectionCategoryPairMapperC(tree))
                            }
                        } else {
                            // Template mode needs no request: the normalized template geometry is
                            // paired with the tree straight away.
                            ResultRequest(GeoJsonUtils.normalize(geoJson) to tree)
                        }

                        request
                    }.async { result ->
                        if (result?.first == null) {
                            // Emitting null signals a failed or unsupported template to the
                            // coordinator.
                            value = null
                            return@async
                        }

                        val featureCollection = result.first

                        // The debug inputs record the original route, the profile and speed of the
                        // chosen category, and the map sources used for the request.
                        val data = if (inputRoute != null) {
                            featureCollection.newBuilder()
                                .set("inputRoute", inputRoute)
                                .set("inputProfile", result.second?.routing?.routingProfile)
                                .set("inputSpeed", result.second?.routing?.speed?.default)
                                .set("inputSources", sources.joinToString(separator = ",", transform = RoutingSourceRawValueMapper))
                                .build()
                        } else featureCollection

                        value = TemplateData(data, result.second)

                        // When asked to, the template is deleted from the track repository after
                        // it has loaded; the deletion result is not awaited.
                        if (deleteTemplate) {
                            RepositoryManager.instance(application).tracks.deleteByIds(CollectionUtils.wrap(templateId))
                                ?.async(null)
                        }
                    }
            }
        }
    }

}
