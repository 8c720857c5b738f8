/*
 * Holds the state of a tour being planned and turns map taps, drags and search picks into edits of
 * its segment path. Every edit snapshots the path and routing settings onto a bounded undo stack,
 * builds a new TourPath with immutable builders and writes it through updateTour into the tour's
 * repository live data. Legs that need new geometry are passed by index to RoutingTask, which
 * reads the path on the main thread, queries the routing source groups in order on a background
 * thread and writes the result back. The routing category, profile and speeds are shared by all
 * edits, and tour() must run before any edit takes effect.
 */
package com.zendelix.showcase.tourplanner

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.RoutingMode
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.api.livedata.OAMediatorLiveData
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.api.livedata.ToursRepositoryLiveData
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.map.style.MapLayerSettings
import com.zendelix.showcase.map.style.UserMaps
import com.zendelix.showcase.navigation.NavigationHelper
import java.text.DateFormat
import java.util.Date
import java.util.Stack
import kotlin.math.abs
import kotlin.math.max

/**
 * A view model used by the tour planner.
 */
class TourPlannerViewModel(application: Application) : MapViewModel(application),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One-shot navigation requests delivered through navigationEvent. saveAndStartTracking chooses
     * among the NAVIGATION and USE_AS_TEMPLATE pairs, taking the _DISCARD variant when discardTour
     * is true, and saveAndExit chooses CLOSE or EDIT_TOUR depending on whether the tour was opened
     * in editing mode.
     */
    enum class NavigationEvent {
        CLOSE,
        EDIT_TOUR,
        NAVIGATION,
        NAVIGATION_DISCARD,
        USE_AS_TEMPLATE,
        USE_AS_TEMPLATE_DISCARD
    }

    /**
     * Posted from the routing background thread when no source group returned a route;
     * ROUTING_ERROR_NO_NETWORK is picked when ConnectivityUtils reports no network at that moment.
     */
    enum class NotificationEvent {
        ROUTING_ERROR,
        ROUTING_ERROR_NO_NETWORK
    }

    /**
     * One undo or redo snapshot: the path together with the routing settings in force when it was
     * taken, so restoring it also brings back the category, profile and speeds. routingSpeed stays
     * null when no explicit speed was set, meaning the default speed applies.
     */
    class UndoRedoElement(
        val path: TourPath,
        val routingCategory: CategoryTree,
        val routingProfile: String,
        val routingSpeed: Double?,
        val defaultRoutingSpeed: Double
    )

    /**
     * Actions offered for a tapped snippet by optionsForSnippet; the first three concern single
     * points on a segment's line, the rest concern whole segments and their waypoint data.
     */
    enum class SnippetOptions {
        DELETE_SEGMENT_POINT,
        INSERT_SEGMENT_POINT,
        DELETE_SEGMENT,
        AS_NEXT_SEGMENT,
        SPLIT_SEGMENT,
        AS_START_SEGMENT,
        CREATE_WAYPOINT,
        EDIT_WAYPOINT,
        DELETE_WAYPOINT
    }

    /**
     * Repository live data of the tour being planned; null until tour() is called, and every
     * editing method returns early while it or its value is null.
     */
    private var tour: ToursRepositoryLiveData? = null
    /**
     * Created once by tour(); later tour() calls return it unchanged, and onCleared stops it.
     */
    private var tourMediatorLiveData: OAMediatorLiveData<Tour>? = null
    /**
     * Explicit speed override; null means defaultRoutingSpeed is used. updateRoutingCategory
     * resets it to null, so after a category change the category's default speed applies.
     */
    private var routingSpeed: Double? = null
    /**
     * True only when tour() was given both editingMode and an ooi id; it decides CLOSE versus
     * EDIT_TOUR in saveAndExit and is part of isAlreadySaved.
     */
    private var isInEditingMode = false

    /**
     * Snapshots taken before each edit. Index 0 of the Stack holds the oldest entry, which
     * addCurrentStateToUndo drops once more than STACK_SIZE entries exist. redoStack is filled
     * only by undo and is cleared by every new snapshot.
     */
    private val undoStack = Stack<UndoRedoElement>()
    private val redoStack = Stack<UndoRedoElement>()

    /**
     * When the cache receives an address or altitude it re-runs updateTour on the current path, so
     * late lookups are merged into the tour without a new undo entry.
     */
    private val additionalLocationDataCache =
        AdditionalLocationDataCache(getApplication<Application>()).apply {
            setAddressCallback { tour?.value?.path?.let { updateTour(it) } }
            setAltitudeCallback { tour?.value?.path?.let { updateTour(it) } }
        }

    /**
     * Decides whether newly added points get InputType.ROUTING or MANUAL, and the input type of
     * the last segment; only toggleRoutingEngine changes it.
     */
    var isRoutingEngineEnabled = true
        private set

    /**
     * Mode sent with every routing query and used as the path's fallback mode; it is not
     * reassigned anywhere in this class.
     */
    private var routingMode = RoutingMode.ACTIVITY

    /**
     * Profile and default speed come from RoutingModule.DEFAULT_ROUTING until
     * updateRoutingCategory, undo or redo replaces them with a category's values.
     */
    private var routingProfile: String = RoutingModule.DEFAULT_ROUTING.routingProfile

    private var defaultRoutingSpeed: Double = RoutingModule.DEFAULT_ROUTING.speed.default

    /**
     * Initial category built from RoutingModule.DEFAULT_ROUTING. It is replaced once
     * tryInitializeRoutingCategory finds both a tour and the routing tree, and until then its
     * title and id feed the extras that tour() builds.
     */
    private var routingCategory: CategoryTree =
        CategoryTree.builder()
            .id("5143")
            .title("")
            .ooiType(OoiType.TOUR)
            .routing(RoutingModule.DEFAULT_ROUTING)
            .build()

    /**
     * Sets the routing source list. The sources are used in the order from left to right.
     */
    var routingSources: Array<Array<RoutingModule.RoutingSource>> = arrayOf(arrayOf(RoutingModule.RoutingSource.OSM))

    /**
     * Kept so updateRoutingBackends can detach the previous observer before attaching a new one,
     * and onCleared can detach the last one.
     */
    private var userMapsObserver: Observer<UserMaps?>? = null

    /**
     * SingleLiveEvent wrappers deliver each navigation or notification once.
     * _selectedRoutingCategory starts with the default category so observers have a value before
     * the routing tree arrives.
     */
    private val _navigationEvent = SingleLiveEvent<NavigationEvent>()
    private val _notificationEvent = SingleLiveEvent<NotificationEvent>()
    private val _routingTree = MutableLiveData<CategoryTree>()
    private val _selectedRoutingCategory = MutableLiveData<Category>().apply { value = routingCategory }

    /**
     * canUndo and canRedo only test stack sizes; canUndo also gates canSave, so a tour with no
     * edits in this session is not saved.
     */
    val canUndo: Boolean
        get() {
            return undoStack.size > 0
        }

    val canRedo: Boolean
        get() {
            return redoStack.size > 0
        }

    /**
     * Builds one snippet per segment, in path order. A segment linked to an ooi found in
     * snippetsCache reuses that snippet with its id replaced by the segment id, so a tap on it
     * resolves back to the segment. Otherwise OoiSnippetFactory builds one from the segment and
     * its index; segments for which it returns null are left out, so the list can be shorter than
     * the path.
     */
    val segmentSnippets: List<OoiSnippet>
        get() {
            val snippets = mutableListOf<OoiSnippet>()

            tour?.value?.path?.segments?.forEachIndexed { index, segment ->
                val ooiSnippet = if (segment.meta?.ooi != null) {
                    snippetsCache.firstOrNull { segment.meta.ooi.id == it.id }
                } else {
                    null
                }

                if (ooiSnippet != null) {
                    snippets.add(ooiSnippet.newBuilder().id(segment.id).build())
                } else {
                    OoiSnippetFactory.fromSegment(getApplication<Application>(), index, segment)?.let {
                        snippets.add(it)
                    }
                }
            }

            return snippets
        }

    val navigationEvent: LiveData<NavigationEvent>
        get() = _navigationEvent

    /**
     * Internal views on base-class state: the progress state that edits set to BUSY or IDLE, and
     * the map position live data exposed as segmentPointEvent.
     */
    internal val stateLiveData get() = _progressState
    internal val segmentPointEvent get() = _mapPosition
    internal fun getSnippetSet() = snippetsCache
    internal fun getTour() = tour

    val notificationEvent: LiveData<NotificationEvent>
        get() = _notificationEvent

    val routingTree: LiveData<CategoryTree>
        get() = _routingTree

    val selectedRoutingCategory: LiveData<Category>
        get() = _selectedRoutingCategory

    /**
     * The routing tree loads asynchronously. Its callback and the tour source added in tour() both
     * call tryInitializeRoutingCategory, which does nothing until both values exist, so the
     * category is chosen by whichever arrives last.
     */
    init {
        oa.routing().loadTree(OoiType.TOUR).async(object : ResultListener<CategoryTree?> {
            override fun onResult(result: CategoryTree?) {
                _routingTree.value = result
                tryInitializeRoutingCategory()
            }
        })
        // Registering for preference changes makes updateRoutingBackends run again on every
        // change, rebuilding routingSources from the current map style.
        MapLayerSettings.registerListener(application, this)
        updateRoutingBackends()
    }

    /**
     * Detaches what init and tour() attached: the preference listener, the forever observer on
     * UserMapsLiveData and the tour mediator. Without removeObserver the forever observer, which
     * captures this view model, would stay registered after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()

        MapLayerSettings.unregisterListener(getApplication<Application>(), this)
        userMapsObserver?.let { UserMapsLiveData.getInstance(getApplication<Application>()).removeObserver(it) }
        tourMediatorLiveData?.stop()
        oa.cancel()
    }

    // region Tour manipulation ...

    fun undo() {
        // Moves the current state onto redoStack and restores the top undo snapshot, including
        // category, profile and both speeds. updateTour runs before _selectedRoutingCategory is
        // set, and the category is published only when it differs. No RoutingTask starts, so the
        // restored path keeps the routes it had when snapshotted.
        if (!canUndo) {
            return
        }

        val element = undoStack.pop()
        if (element == null) {
            return
        }

        tour?.value?.path?.let {
            redoStack.push(
                UndoRedoElement(
                    it,
                    routingCategory,
                    routingProfile,
                    routingSpeed,
                    defaultRoutingSpeed
                )
            )
        }

        val updateSelectedCategory = (routingCategory != element.routingCategory)
        routingCategory = element.routingCategory
        routingProfile = element.routingProfile
        routingSpeed = element.routingSpeed
        defaultRoutingSpeed = element.defaultRoutingSpeed
        updateTour(element.path)
        if (updateSelectedCategory) {
            _selectedRoutingCategory.value = routingCategory
        }
    }

    /**
     * Mirror of undo: the current state goes onto undoStack and the top redo snapshot is restored.
     * Pushing onto undoStack here does not clear redoStack, so several redos in a row replay the
     * undone edits in reverse order of undoing.
     */
    fun redo() {
        if (!canRedo) {
            return
        }

        val element = redoStack.pop()
        if (element == null) {
            return
        }

        tour?.value?.path?.let {
            undoStack.push(
                UndoRedoElement(
                    it,
                    routingCategory,
                    routingProfile,
                    routingSpeed,
                    defaultRoutingSpeed
                )
            )
        }

        val updateSelectedCategory = (routingCategory != element.routingCategory)
        routingCategory = element.routingCategory
        routingProfile = element.routingProfile
        routingSpeed = element.routingSpeed
        defaultRoutingSpeed = element.defaultRoutingSpeed
        updateTour(element.path)
        if (updateSelectedCategory) {
            _selectedRoutingCategory.value = routingCategory
        }
    }

    /**
     * Snapshot step that every editing method runs before building its new path. A tour without a
     * path first gets an empty TourPath written in, so later steps can read tour.value.path. The
     * pushed entry records the current routing settings, redoStack is cleared, and the oldest
     * entries are trimmed; a 26th push leaves 25. Returns the tour value as re-read after these
     * steps, or null when no tour is loaded, which callers treat as an aborted edit.
     */
    private fun addCurrentStateToUndo(): Tour? {
        tour?.value?.apply {
            val path = this.path ?: TourPath.builder().build()

            // Initialize path, if this wasn't already done
            if (this.path == null) {
                updateTour(path)
            }

            undoStack.push(
                UndoRedoElement(
                    path,
                    routingCategory,
                    routingProfile,
                    routingSpeed,
                    defaultRoutingSpeed
                )
            )
            redoStack.clear()

            while (undoStack.size > STACK_SIZE) {
                undoStack.removeAt(0)
            }

            return tour?.value
        }

        return null
    }

    /**
     * Single write point for most path changes: SegmentHelper merges the path and optional
     * waypoint list into the current tour using the address and altitude cache and the routing
     * category, and only a non-null result is pushed into the repository live data. Nothing
     * happens while no tour value exists.
     */
    private fun updateTour(path: TourPath, waypoints: List<Waypoint>? = null) {
        tour?.value?.let { tourValue ->
            SegmentHelper.updateTour(
                getApplication<Application>(),
                tourValue,
                path,
                additionalLocationDataCache,
                routingCategory,
                waypoints
            )?.let {
                tour?.update(it)
            }
        }
    }

    /**
     * With initialSet the category is adopted quietly: no undo entry, no preference write and no
     * re-route, which is how tryInitializeRoutingCategory uses it. Otherwise the state is
     * snapshotted, the explicit speed is dropped, profile and default speed come from the category
     * or DEFAULT_ROUTING, the path is rewritten by LocationConverter.applyCategory with the
     * category name and speed, the category id is stored, and reroute recomputes segments.
     */
    fun updateRoutingCategory(category: CategoryTree, initialSet: Boolean = false) {
        val tourSnapshot = if (!initialSet) addCurrentStateToUndo() else tour?.value

        if (tourSnapshot == null) {
            return
        }

        routingCategory = category
        routingSpeed = null
        defaultRoutingSpeed =
            category.routing?.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default
        routingProfile =
            category.routing?.routingProfile ?: RoutingModule.DEFAULT_ROUTING.routingProfile
        _selectedRoutingCategory.value = routingCategory

        if (initialSet) {
            return
        }

        val categoryName =
            category.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName
        val path = tourSnapshot.path
        updateTour(LocationConverter.applyCategory(path, categoryName, defaultRoutingSpeed))

        // The stored id is the second choice of tryInitializeRoutingCategory for a tour whose own
        // category is not found in the tree.
        val prefs =
            getApplication<Application>().getSharedPreferences(PREFERENCES_TOURPLANNER, Context.MODE_PRIVATE)
        prefs?.edit()?.putString(PREFERENCE_LAST_CATEGORY, category.id)?.apply()

        reroute()
    }

    /**
     * Chooses the starting category in three steps: the tour's own category if the tree contains
     * it, else the last category id stored in preferences, else the first sub-category of the
     * tree's first category, or that category itself when it has none. It returns early until both
     * tour value and tree exist. Every branch passes initialSet = true, and because it runs on
     * each tour emission the category is re-applied whenever the tour changes.
     */
    internal fun tryInitializeRoutingCategory() {
        val tourValue = tour?.value ?: return
        val tree = routingTree.value ?: return

        LocationConverter.findCategoryTree(tree, tourValue.category.id)?.apply {
            updateRoutingCategory(this, true)
        } ?: run {
            val prefs = getApplication<Application>().getSharedPreferences(PREFERENCES_TOURPLANNER, Context.MODE_PRIVATE)
            val lastCategoryId = prefs.getString(PREFERENCE_LAST_CATEGORY, null)
            val lastCategory = lastCategoryId?.let { LocationConverter.findCategoryTree(tree, it) }
            if (lastCategory != null) {
                updateRoutingCategory(lastCategory, true)
                return
            }

            // Fall back to the first sub category of the first category
            val firstCategory = tree.categories.firstOrNull()
            val fallbackCategory = firstCategory?.categories?.firstOrNull() ?: firstCategory
            if (fallbackCategory != null) {
                updateRoutingCategory(fallbackCategory, true)
            }
        }
    }

    /**
     * Aligns the input type of the last segment with the routing engine toggle.
     */
    internal fun updateLastSegmentInputType() {
        // Runs after each tour emission so the last segment's input type follows
        // isRoutingEngineEnabled. The path is rewritten only when the types differ, so the
        // emission caused by that rewrite finds them equal and stops. No undo entry is made.
        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return
        val segments = path.segments

        if (segments.isNullOrEmpty()) {
            return
        }

        val targetSegmentIndex = segments.lastIndex
        val segment = segments.lastOrNull() ?: return
        val newInputType = if (isRoutingEngineEnabled) InputType.ROUTING else InputType.MANUAL

        if (newInputType != segment.meta?.inputType) {
            val updatedPath = path.newBuilder()
                .replace(targetSegmentIndex, segment.newBuilder()
                    .meta(
                        LocationConverter
                            .toMetaBuilder(segment.meta)
                            .inputType(newInputType)
                            .build()
                    )
                    .build()
                )
                .build()

            updateTour(updatedPath)
        }
    }

    /**
     * Add a new segment using the given [CoordinateSuggestion]. The segment will be associated with
     * the location in case the user selects the segment for further information (see [finishAddSegment]).
     */
    fun addSegment(coordinateSuggestion: CoordinateSuggestion) {
        // Coordinate and location suggestions finish synchronously: finishAddSegment links the
        // snippet and returns BUSY when a RoutingTask started, or IDLE otherwise, which becomes
        // the progress state.
        val point = coordinateSuggestion.point
        prepareAddSegment(point)?.let {
            _progressState.value = finishAddSegment(it.id, OoiSnippetFactory.create(coordinateSuggestion))
        }
    }

    /**
     * Add a new segment using the given [LocationSuggestion]. The segment will be associated with
     * the location in case the user selects the segment for further information (see [finishAddSegment]).
     */
    fun addSegment(locationSuggestion: LocationSuggestion) {
        val point = locationSuggestion.point

        prepareAddSegment(point)?.let {
            _progressState.value = finishAddSegment(it.id, OoiSnippetFactory.create(locationSuggestion))
        }
    }

    /**
     * Add a new segment using the given [OoiSuggestion]. The segment will be associated with
     * the location in case the user selects the segment for further information (see [finishAddSegment]).
     */
    fun addSegment(ooiSuggestion: OoiSuggestion) {
        // Suggestions without a point are ignored. The segment is added at once, then the ooi
        // snippet loads asynchronously with the state set to BUSY; the callback finds the segment
        // again by id, so edits made meanwhile do not misplace it. A null result still finishes
        // the add, just without an ooi link.
        val point = ooiSuggestion.point ?: return

        prepareAddSegment(point)?.let { segment ->
            _progressState.value = State.BUSY

            oa.contents()
                .loadOoiSnippet(ooiSuggestion.id)
                .async(object : ResultListener<OoiSnippet> {
                    override fun onResult(result: OoiSnippet?) {
                        result?.let { snippetsCache.add(it) }
                        _progressState.value = finishAddSegment(segment.id, result)
                    }
                })
        }
    }

    /**
     * Adds a point at coordinate, appended unless index is given; useRoutingEngine sets the new
     * segment's input type and defaults to the current toggle.
     */
    fun addSegment(
        coordinate: ApiLocation,
        snippet: OoiSnippet? = null,
        index: Int? = null,
        useRoutingEngine: Boolean = isRoutingEngineEnabled
    ) {
        val existingPath = tour?.value?.path

        // Move the last segment instead of adding a new one, if it and its predecessor match this state
        if (index == null && !useRoutingEngine &&
            existingPath != null && (existingPath.segments.size > 1) &&
            existingPath.segments[existingPath.segments.lastIndex - 1].isRouting() &&
            existingPath.segments.last().isRouting() &&
            !LocationConverter.isWaypoint(existingPath.segments.last())
        ) {
            // With the engine off and the last two segments both passing isRouting(), the last
            // point, unless it is a waypoint, is moved to the new coordinate instead of a point
            // being added. For segments A, B, C matching these rules, a tap at X moves C to X.
            // handleSingleSegmentPoints = false leaves B's coordinates untouched.
            val lastSegmentId = existingPath.segments.last().id
            moveSegment(lastSegmentId, coordinate, false)
        } else {
            prepareAddSegment(coordinate, index, useRoutingEngine)?.let {
                _progressState.value = finishAddSegment(it.id, snippet)
            }
        }
    }

    /**
     * Builds a one-coordinate segment whose meta holds the point and the input type from
     * useRoutingEngine, snapshots the state, and inserts it at index or appends it. Returns the
     * new segment, whose id the finishing step uses to find it again, or null when no tour or path
     * exists.
     */
    private fun prepareAddSegment(
        coordinate: ApiLocation,
        index: Int? = null,
        useRoutingEngine: Boolean = isRoutingEngineEnabled
    ): Segment? {
        val tourSnapshot = addCurrentStateToUndo() ?: return null
        val path = tourSnapshot.path ?: return null
        val newInputType = if (useRoutingEngine) InputType.ROUTING else InputType.MANUAL
        val segment = Segment.builder()
            .from(LineString.builder().coordinates(CollectionUtils.wrap(coordinate)).build())
            .meta(
                Segment.Meta.builder()
                    .inputType(newInputType)
                    .point(coordinate)
                    .build()
            )
            .build()

        val updatedPath = if (index != null) {
            path.newBuilder().add(index, segment).build()
        } else {
            path.newBuilder().add(segment).build()
        }

        updateTour(updatedPath)
        return segment
    }

    /**
     * Applies the given [OoiSnippet] to the segment with the given [id].
     */
    private fun finishAddSegment(id: String, ooiSnippet: OoiSnippet? = null): State {
        // Linking rules: a snippet that is not OTHER and has an id is cached and stored as the
        // segment's ooi; an OTHER snippet carrying LocationSnippetData contributes its address,
        // which also becomes the segment title. The snippet's point seeds the address and altitude
        // caches with what it already carries.
        val tourValue = tour?.value ?: return State.IDLE
        val path = tourValue.path ?: return State.IDLE
        val segmentIndex = LocationConverter.indexOfSegment(path, id)

        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return State.IDLE
        }

        val ooi = if (ooiSnippet?.type != OoiType.OTHER && ooiSnippet?.id != null) {
            snippetsCache.add(ooiSnippet)
            IdObject.builder().id(ooiSnippet.id).build()
        } else {
            null
        }

        val address =
            if (ooiSnippet?.type == OoiType.OTHER) {
                ((ooiSnippet as? OtherSnippet)?.data as? LocationSnippetData)?.address
            } else {
                null
            }

        // Cache the address
        if (address != null) {
            additionalLocationDataCache.putAddress(ooiSnippet?.point, address)
        }

        // Cache the altitude value
        ooiSnippet?.point?.let { point ->
            if (point.hasAltitude()) {
                // The altitude is cached as an Int, so toInt() drops any fraction.
                val altitude = ooiSnippet.point.altitude.toInt()
                additionalLocationDataCache.putAltitude(ooiSnippet.point, altitude)
            }
        }

        // Update a segment with new snippet data
        if ((ooi != null) || (address != null)) {
            val segment = path.segments[segmentIndex]
            val updatedPath = path.newBuilder()
                .replace(segmentIndex, segment.newBuilder()
                    .meta(
                        LocationConverter
                            .toMetaBuilder(segment.meta)
                            .ooi(ooi)
                            .title(if (address != null) LocationConverter.addressTitle(address) else null)
                            .address(address)
                            .build()
                    )
                    .build()
                )
                .build()

            updateTour(updatedPath)
        }

        // path was read before the meta update above; only this segment's point and its
        // isRouting() result are used from here on.
        val currentSegment = path.segments[segmentIndex]

        // Request address and altitude for new waypoints
        additionalLocationDataCache.updatePoint(
            currentSegment.point, oa,
            withAddress = true, withAltitude = currentSegment.isRouting()
        )

        // Return if there is nothing to route
        if (path.segments.size < 2) {
            return State.IDLE
        }

        // Update the route and the tour
        val segmentIndices = if (segmentIndex < path.segments.lastIndex) {
            // Index i routes from segment i's point to segment i + 1's point, so a point inserted
            // at i needs i - 1, the leg into it, and i, the leg out of it. Inserting at 2 of 5
            // segments routes [1, 2]; appending as segment 4 of 5 routes only [3]; inserting at 0
            // gives max(0, -1) = 0 for both entries.
            arrayOf(
                max(0, segmentIndex - 1),
                segmentIndex
            )
        } else {
            arrayOf(
                max(0, segmentIndex - 1)
            )
        }

        // RoutingTask reads tour.value.path in onPreExecute, which runs on the main thread when
        // execute is called, so it routes whatever path the tour holds at that moment.
        RoutingTask(oa).execute(*segmentIndices)

        return State.BUSY
    }

    /**
     * Drags a point of a segment's line from from to to. Segments with fewer than two coordinates
     * are ignored. For a segment failing isRouting() nothing is dragged: a new segment with the
     * engine on is inserted right after it at the target, and addSegment takes its own snapshot.
     * Otherwise the grabbed point is found by mapToSegmentPoint within tolerance,
     * SegmentPointMapping.segmentFor builds the replacement, and no RoutingTask starts.
     */
    fun moveSegmentPoint(
        id: String,
        from: ApiLocation,
        to: ApiLocation,
        tolerance: Double
    ) {
        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return
        val index = LocationConverter.indexOfSegment(path, id)

        if (index < 0 || index >= path.segments.size) {
            return
        }

        val segment = path.segments[index]
        val oldCoordinates = segment.main?.joinedCoordinates()

        if (oldCoordinates == null || oldCoordinates.size < 2) {
            return
        }

        if (!segment.isRouting()) {
            addSegment(to, useRoutingEngine = true, index = index + 1)
            return
        }

        // The snapshot is taken only after the checks, so a rejected drag leaves no undo entry;
        // the segment is then read again from the returned path at the same index.
        val tourSnapshot = addCurrentStateToUndo() ?: return
        val updatedPath = tourSnapshot.path ?: return
        val currentSegment = updatedPath.segments[index]

        val segmentPointMapping = mapToSegmentPoint(currentSegment.id, from, tolerance)

        if (segmentPointMapping != null) {
            val updatedSegment = segmentPointMapping.segmentFor(to)
            val newUpdatedPath = updatedPath.newBuilder().replace(index, updatedSegment).build()
            updateTour(newUpdatedPath)

            // Request address and altitude for new waypoints
            additionalLocationDataCache.updatePoint(
                to, oa,
                withAddress = true, withAltitude = updatedSegment.isRouting()
            )
        }
    }

    /**
     * Moves a segment's start point to coordinate and re-routes the legs around it. addSegment
     * turns off handleSingleSegmentPoints, and deleteSegment turns off both flags because it has
     * already taken the snapshot and shaped the previous segment itself.
     */
    fun moveSegment(
        id: String,
        coordinate: ApiLocation,
        handleSingleSegmentPoints: Boolean = true,
        addToUndo: Boolean = true
    ) {
        if (!prepareMoveSegment(id, coordinate, handleSingleSegmentPoints, addToUndo)) {
            return
        }

        // Update the route and the tour
        _progressState.value = finishMoveSegment(id)
    }

    /**
     * Returns false, leaving the tour untouched, for an unknown id or missing tour; with addToUndo
     * a failed snapshot also aborts. Speed comes from the segment's own routing meta, then
     * routingSpeed, then defaultRoutingSpeed.
     */
    private fun prepareMoveSegment(
        id: String,
        coordinate: ApiLocation,
        handleSingleSegmentPoints: Boolean = true,
        addToUndo: Boolean = true
    ): Boolean {
        val tourValue = tour?.value ?: return false
        val currentPath = tourValue.path ?: return false
        val segmentIndex = LocationConverter.indexOfSegment(currentPath, id)

        if (segmentIndex < 0 || segmentIndex >= currentPath.segments.size) {
            return false
        }

        val segment = currentPath.segments[segmentIndex]
        var updatedPath = if (addToUndo) {
            addCurrentStateToUndo()?.path ?: return false
        } else {
            currentPath
        }

        val speed = segment.meta?.routing?.speed
            ?: routingSpeed ?: defaultRoutingSpeed

        // Drop the last coordinate of the previous segment
        if (handleSingleSegmentPoints && (updatedPath.segments.size > 1) && (segmentIndex > 0)) {
            // A previous segment passing isRouting() with at least two coordinates loses its last
            // one; [P0, P1, P2] becomes [P0, P1]. A single coordinate is left alone so the line
            // does not become empty.
            val prevSegment = updatedPath.segments[segmentIndex - 1]

            if (prevSegment.isRouting()) {
                val prevCoordinates = prevSegment.main?.joinedCoordinates()
                if (prevCoordinates != null && prevCoordinates.size > 1) {
                    updatedPath = updatedPath.newBuilder().replace(segmentIndex - 1,
                        prevSegment.newBuilder().from(
                            routePoints(prevCoordinates.dropLast(1), speed)
                        ).build()
                    ).build()
                }
            }
        }

        // Replace-update the current segment
        val segmentWithUpdatedPoints = if (segment.isRouting()) {
            // The moved coordinate replaces the first entry and the rest are kept: [A, B, C] moved
            // to X becomes [X, B, C], and an empty list becomes [X]. For other segments the line
            // collapses to the single coordinate. In both cases the ooi link is cleared and meta
            // point follows the new first coordinate.
            val oldCoordinates = segment.main?.joinedCoordinates() ?: emptyList()

            val finalPoints = listOf(coordinate) + oldCoordinates.takeLast(max(oldCoordinates.size - 1, 0))
            segment.newBuilder()
                .from(routePoints(finalPoints, speed))
                .meta(
                    LocationConverter
                        .toMetaBuilder(segment.meta)
                        .ooi(null)
                        .point(finalPoints.first())
                        .build()
                )
                .build()
        } else {
            segment.newBuilder()
                .from(routePoints(listOf(coordinate), speed))
                .meta(
                    LocationConverter
                        .toMetaBuilder(segment.meta)
                        .ooi(null)
                        .point(coordinate)
                        .build()
                )
                .build()
        }

        val newUpdatedPath = updatedPath.newBuilder().replace(segmentIndex, segmentWithUpdatedPoints).build()

        updateTour(newUpdatedPath)
        return true
    }

    /**
     * Requests address and altitude for the new point, then routes the leg into it (index - 1) and
     * the leg out of it (index); the first segment routes only [0]. A path with a single segment
     * stays unrouted and the state becomes IDLE.
     */
    private fun finishMoveSegment(id: String): State {
        val tourValue = tour?.value ?: return State.IDLE
        val path = tourValue.path ?: return State.IDLE
        val index = LocationConverter.indexOfSegment(path, id)

        if (index < 0 || index >= path.segments.size) {
            return State.IDLE
        }

        val segment = path.segments[index]

        // Request address and altitude for new waypoints
        additionalLocationDataCache.updatePoint(
            segment.point, oa,
            withAddress = true, withAltitude = segment.isRouting()
        )

        if (path.segments.size < 2) {
            return State.IDLE
        }

        val segmentIndices =
            if (index == 0) {
                arrayOf(index)
            } else {
                arrayOf(index - 1, index)
            }

        RoutingTask(oa).execute(*segmentIndices)
        return State.BUSY
    }

    /**
     * Reorders a segment. A toIndex past the end is clamped to the last index, and the moved
     * segment's routes are emptied since its neighbours change. The routed indices cover the moved
     * segment, its new predecessor and its old predecessor: moving 1 to 3 in five segments routes
     * [3, 2, 0], moving 3 to 1 routes [3, 1, 0]. The -1 from moving segment 0 forward is skipped
     * by updateRoute's range check.
     */
    fun moveSegment(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) {
            return
        }

        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return

        if (fromIndex >= path.segments.size || fromIndex < 0) {
            return
        }

        val oldSegment = path.segments.get(fromIndex)
        val updatedPath = addCurrentStateToUndo()?.path ?: return

        _progressState.value = State.BUSY

        val newToIndex =
            if (toIndex >= updatedPath.segments.size) {
                updatedPath.segments.size - 1
            } else {
                toIndex
            }

        val newPath = updatedPath.newBuilder().apply {
            remove(fromIndex)
            add(newToIndex, oldSegment.newBuilder().routes(emptyList()).build())
        }.build()

        updateTour(newPath)

        val notifyUpdateIndices = when {
            newToIndex > fromIndex -> {
                arrayOf(newToIndex, newToIndex - 1, fromIndex - 1)
            }
            else -> {
                arrayOf(fromIndex, newToIndex, newToIndex - 1)
            }
        }

        RoutingTask(oa).execute(*notifyUpdateIndices)
    }

    /**
     * Removes a point of a segment passing isRouting() that has at least two coordinates. The tap
     * must map onto the segment and pass SegmentPointMapping.isWithinTolerance; only then is a
     * snapshot taken and getUpdatedSegment swapped in. No re-route follows.
     */
    fun deleteSegmentPoint(
        id: String,
        point: ApiLocation,
        tolerance: Double
    ) {
        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return
        val index = LocationConverter.indexOfSegment(path, id)

        if (index < 0 || index >= path.segments.size) {
            return
        }

        val segment = path.segments[index]
        val oldCoordinates = segment.main?.joinedCoordinates()

        if (oldCoordinates == null || oldCoordinates.size < 2) {
            return
        }

        if (!segment.isRouting()) {
            return
        }

        val segmentPointMapping = mapToSegmentPoint(segment.id, point, tolerance) ?: return

        if (!segmentPointMapping.isWithinTolerance()) {
            return
        }

        val tourSnapshot = addCurrentStateToUndo() ?: return
        val updatedPath = tourSnapshot.path ?: return
        val updatedSegment = segmentPointMapping.getUpdatedSegment()
        val newPath = updatedPath.newBuilder().replace(index, updatedSegment).build()

        updateTour(newPath)
    }

    /**
     * Has two outcomes. When the previous segment passes isRouting() and has more than two
     * coordinates, the previous line is shortened and this segment is moved back onto it instead
     * of being removed. Otherwise the segment is removed, the previous segment is rebuilt from an
     * empty list, and the legs around the gap are routed; deleting the first segment or leaving
     * fewer than two segments only sets IDLE.
     */
    fun deleteSegment(id: String) {
        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return
        val index = LocationConverter.indexOfSegment(path, id)

        if (index < 0 || index >= path.segments.size) {
            return
        }

        val updatedPath = addCurrentStateToUndo()?.path ?: return

        // Shorten the previous segment and move the deleted segment onto its remaining end
        if ((updatedPath.segments.size > 1) && (index > 0)) {
            val prevSegment = updatedPath.segments[index - 1]

            if (prevSegment.isRouting()) {
                val coordinates = prevSegment.main?.joinedCoordinates()
                // Previous line [C0, C1, C2, C3, C4] becomes [C0, C1, C2] and this segment moves
                // to C3 with its id kept. moveSegment runs with addToUndo = false because the
                // snapshot above already covers the whole step, and it starts the routing itself.
                if (coordinates != null && coordinates.size > 2) {
                    val speed = prevSegment.meta?.routing?.speed
                        ?: routingSpeed ?: defaultRoutingSpeed

                    val shortenedPath = updatedPath.newBuilder().replace(index - 1,
                        prevSegment.newBuilder().from(
                            routePoints(coordinates.dropLast(2), speed)
                        ).build()
                    ).build()

                    updateTour(shortenedPath)
                    moveSegment(id, coordinates[coordinates.lastIndex - 1], false, false)
                    return
                }
            }
        }

        // Removing index shifts the following segment down to index, so prevIndex and index below
        // name the two legs that meet at the gap; deleting 2 of 4 routes [1, 2], and 2 is then the
        // last segment.
        var newUpdatedPath = updatedPath.newBuilder().remove(index).build()
        val prevIndex = index - 1
        val prevSegment = if (prevIndex < 0) null else newUpdatedPath.segments[prevIndex]

        if (prevSegment != null) {
            newUpdatedPath = newUpdatedPath.newBuilder()
                .replace(prevIndex, prevSegment.newBuilder().from(emptyList<GeoJsonFeatureCollection>()).build())
                .build()
        }

        updateTour(newUpdatedPath)

        if (index != 0 && newUpdatedPath.segments.size >= 2) {
            _progressState.value = State.BUSY
            RoutingTask(oa).execute(prevIndex, index)
        } else {
            _progressState.value = State.IDLE
        }
    }

    /**
     * Delegates the split to SegmentHelper with the current speed and a lambda that takes the undo
     * snapshot, so the snapshot exists only if SegmentHelper calls it. The result is written to
     * the repository directly rather than through updateTour.
     */
    fun splitSegmentAt(id: String, point: ApiLocation, tolerance: Double) {
        val tourValue = tour?.value ?: return
        val context = getApplication<Application>()

        SegmentHelper.splitSegmentOfTourAt(
            context,
            tourValue,
            id,
            point,
            tolerance,
            routingSpeed ?: defaultRoutingSpeed,
            additionalLocationDataCache,
            routingCategory
        ) { addCurrentStateToUndo() }?.let {
            tour?.update(it)
        }
    }

    /**
     * Finds the segment by its own id or its ooi id and projects point onto its line with
     * RouteMatching.calculatePlumb. The plumb's index names the piece hit, so the coordinates at
     * index and index + 1 are its ends; a piece past the end yields null, as does a line with
     * fewer than two coordinates. The mapping uses routingSpeed or the default, not the segment's
     * own speed.
     */
    fun mapToSegmentPoint(segmentId: String, point: ApiLocation, tolerance: Double): SegmentPointMapping? {
        val tourValue = tour?.value ?: return null
        val path = tourValue.path ?: return null
        val segments = path.segments ?: return null
        val segment = segments.first {
            (it.id == segmentId) || (it.meta?.ooi?.id == segmentId)
        }
        val oldCoordinates = segment.main?.joinedCoordinates()

        if (oldCoordinates == null || oldCoordinates.size < 2) {
            return null
        }

        return RouteMatching.calculatePlumb(oldCoordinates, point)?.let {
            val oldPoint1 = oldCoordinates.getOrNull(it.index) ?: return null
            val oldPoint2 = oldCoordinates.getOrNull(it.index + 1) ?: return null
            val speed = routingSpeed ?: defaultRoutingSpeed
            SegmentPointMapping(tolerance, segment, speed, it, oldPoint1, oldPoint2)
        }
    }

    /**
     * Switches the part of the route around a tap between the two input kinds. After the snapshot,
     * a segment passing isRouting() is cut by SegmentPointMapping.splitSegments into optional
     * before and after pieces around an updated middle piece. Inserting before at index shifts the
     * middle to index + 1, and after goes right behind the middle.
     */
    fun toggleSegmentRouting(segmentId: String, point: ApiLocation, tolerance: Double) {
        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return
        val index = LocationConverter.indexOfSegment(path, segmentId)
        val segment = path.segments[index]
        val coordinates = segment.main?.joinedCoordinates()

        if (coordinates == null || coordinates.size < 2) {
            return
        }

        val updatedPath = addCurrentStateToUndo()?.path ?: return
        if (segment.isRouting()) {
            val segmentPointMapping = mapToSegmentPoint(segmentId, point, tolerance) ?: return
            val splitSegments = segmentPointMapping.splitSegments() ?: return
            val (segmentBefore, updatedSegment, segmentAfter) = splitSegments

            val pathWithUpdatedSelection = updatedPath.newBuilder().replace(index, updatedSegment).build()
            // Every index collected here is routed; a split at 2 that produces both pieces puts
            // before at 2, the middle at 3 and after at 4, and routes [2, 3, 4].
            val updatedIndices = mutableListOf(index)
            val pathWithUpdatedPrev = if (segmentBefore != null) {
                updatedIndices.add(index + 1)
                pathWithUpdatedSelection.newBuilder().add(index, segmentBefore).build()
            } else {
                pathWithUpdatedSelection
            }
            val pathWithUpdatedNext = if (segmentAfter != null) {
                val nextIndex = if (segmentBefore != null) {
                    index + 2
                } else {
                    index + 1
                }
                updatedIndices.add(nextIndex)
                pathWithUpdatedPrev.newBuilder().add(nextIndex, segmentAfter).build()
            } else {
                pathWithUpdatedPrev
            }

            updateTour(pathWithUpdatedNext)

            _progressState.value = State.BUSY
            RoutingTask(oa).execute(*updatedIndices.toTypedArray())
        } else {
            // Otherwise the segment is folded into a MANUAL line. With a previous segment passing
            // isRouting(), the line is that segment's point and coordinates, then the successor's
            // point and, when the successor also passes isRouting(), its coordinates; this
            // segment's own point is not added. The result replaces the previous segment and this
            // segment is removed.
            val prevSegment = updatedPath.segments.getOrNull(index - 1)
            val nextSegment = updatedPath.segments.getOrNull(index + 1)

            if (prevSegment != null && prevSegment.isRouting()) {
                val newCoordinates = mutableListOf<ApiLocation>()

                prevSegment.point?.apply { newCoordinates.add(this) }

                prevSegment.main?.joinedCoordinates()?.apply {
                    newCoordinates.addAll(this)
                }

                nextSegment?.point?.apply { newCoordinates.add(this) }

                if (nextSegment != null && nextSegment.isRouting()) {
                    nextSegment.main?.joinedCoordinates()?.apply {
                        newCoordinates.addAll(this)
                    }
                }

                val speed = prevSegment.meta?.routing?.speed
                    ?: routingSpeed ?: defaultRoutingSpeed
                val updatedSegment = prevSegment.newBuilder()
                    .from(routePoints(newCoordinates, speed))
                    .meta(
                        LocationConverter
                            .toMetaBuilder(prevSegment.meta)
                            .inputType(InputType.MANUAL)
                            .build()
                    )
                    .build()

                val updatedPathWithoutCurrent = updatedPath.newBuilder()
                    .replace(index - 1, updatedSegment)
                    .remove(index)
                    .build()
                // The first remove(index) shifted the successor down to index, so removing index
                // again drops the successor whose line was merged.
                val updatedPathWithoutNext =
                    if (nextSegment != null && nextSegment.isRouting()) {
                        updatedPathWithoutCurrent.newBuilder().remove(index).build()
                    } else {
                        updatedPathWithoutCurrent
                    }

                updateTour(updatedPathWithoutNext)
            } else {
                // With no such predecessor the merged line lives in this segment: its point, the
                // successor's point and, for a successor passing isRouting(), the successor's
                // line. The successor is removed only when it is not the last segment, so the
                // path's final point is kept.
                val newCoordinates = mutableListOf<ApiLocation>()

                segment.point?.apply { newCoordinates.add(this) }
                nextSegment?.point?.apply { newCoordinates.add(this) }

                if (nextSegment != null && nextSegment.isRouting()) {
                    nextSegment.main?.joinedCoordinates()?.apply {
                        newCoordinates.addAll(this)
                    }
                }

                val speed = segment.meta?.routing?.speed
                    ?: routingSpeed ?: defaultRoutingSpeed
                val updatedSegment = segment.newBuilder()
                    .from(routePoints(newCoordinates, speed))
                    .meta(
                        LocationConverter
                            .toMetaBuilder(segment.meta)
                            .inputType(InputType.MANUAL)
                            .build()
                    )
                    .build()

                val updatedPathWithUpdatedSegment = updatedPath.newBuilder()
                    .replace(index, updatedSegment)
                    .build()

                val updatedPathWithUpdatedSegmentAndWithoutNext =
                    if (nextSegment != null && nextSegment.isRouting() && (index + 1) < updatedPathWithUpdatedSegment.segments.lastIndex) {
                        updatedPathWithUpdatedSegment.newBuilder().remove(index + 1).build()
                    } else {
                        updatedPathWithUpdatedSegment
                    }

                updateTour(updatedPathWithUpdatedSegmentAndWithoutNext)
            }
        }
    }

    private fun prepareRevertRoute() {
        val tourValue = tour?.value ?: return
        val path = tour?.value?.path ?: return
        val size = path.segments.size

        // With one segment or none nothing changes. Example: S0 (A to B), S1 (B to C) and S2
        // (point C) become S1 reversed (C to B), S0 reversed (B to A) and a new single point at A.
        // Each reversed segment's point is reset to its new first coordinate, and it takes the
        // waypoint data (title, address, object) of the segment that had that point.
        if (size > 1) {
            val segmentList = path.segments.reversed().toMutableList()
            // segmentList is already reversed, so its last entry is the original first segment;
            // the new final point gets ROUTING when that segment's input type was ROUTING, and
            // MANUAL otherwise.
            val isLastSegmentWaypoint = segmentList.last().meta.inputType == InputType.ROUTING
            val lastPoint = segmentList.last().point
            val pointMetas = segmentList.map { it.meta }
            // The original final segment holds only a single point, so it is dropped; its point
            // returns as the first coordinate of its reversed predecessor.
            segmentList.removeAt(0)
            segmentList.forEachIndexed { index, segment ->
                segmentList[index] = segment.reversed()
                segmentList[index] = segmentList[index].newBuilder()
                    .meta(
                        LocationConverter
                            .toMetaBuilder(pointMetas[index])
                            .inputType(segment.meta.inputType)
                            .routing(segment.meta.routing)
                            .point(
                                segmentList[index].asGeoJson().joinedCoordinates().first()
                            )
                            .build()
                    )
                    .build()
            }

            val newInputType =
                if (isLastSegmentWaypoint) {
                    InputType.ROUTING
                } else {
                    InputType.MANUAL
                }

            val segment = Segment.builder()
                .from(
                    LineString
                        .builder()
                        .coordinates(CollectionUtils.wrap(lastPoint))
                        .build()
                )
                .meta(
                    LocationConverter.toMetaBuilder(pointMetas.last())
                        .inputType(newInputType)
                        .routing(null)
                        .point(lastPoint)
                        .build()
                )
                .build()

            // The new final segment is a single point at the original start, with no routing data,
            // mirroring the single point that ended the original path.
            segmentList.add(segmentList.size, segment)

            // Written straight to the repository rather than through updateTour;
            // reversePlannedRoute then calls reroute, which does go through updateTour.
            tour?.update(tourValue.newBuilder().path(path.newBuilder().segments(segmentList).build()).build())
        }
    }

    /**
     * The snapshot comes first so the reversal can be undone in one step; reroute then routes the
     * reversed segments that fail isRouting().
     */
    fun reversePlannedRoute() {
        addCurrentStateToUndo()
        prepareRevertRoute()
        reroute()
    }

    private fun reroute() {
        val path = tour?.value?.path ?: TourPath.builder().build()

        // With one segment or none there is no leg to route, but the path still passes through
        // updateTour so SegmentHelper refreshes the tour; a missing tour gives an empty path, and
        // updateTour then does nothing. Otherwise every segment failing isRouting() is queued, and
        // an empty queue just returns the path and resets the state to IDLE.
        if (path.segments.size <= 1) {
            updateTour(path)
            return
        }

        // Build a list of segments that need to be updated
        val stillDirty = mutableListOf<Int>()

        path.segments.forEachIndexed { index, segment ->
            if (!segment.isRouting()) {
                stillDirty.add(index)
            }
        }

        // Set state and run that task
        _progressState.value = State.BUSY
        RoutingTask(oa).execute(*stillDirty.toTypedArray())
    }

    /**
     * Clears the path together with metrics, bounding box, client edit data and point in one
     * repository update, keeping the other tour fields; the snapshot lets undo bring the path
     * back.
     */
    fun resetRoute() {
        addCurrentStateToUndo()?.let { tourValue ->
            tour?.update(tourValue.newBuilder().path(TourPath.builder().build()).metrics(null)
                .bbox(null).clientEdit(null).point(null).build())
        }
    }

    // endregion

    // region Added locations ...

    fun addWaypointInformation(
        id: String,
        title: String,
        icon: WaypointIcon,
        description: String?
    ) {
        // Adding and deleting share updateWaypointInformation; a null icon is what marks a
        // deletion there.
        updateWaypointInformation(id, title, icon, description)
    }

    fun deleteWaypointInformation(id: String) {
        updateWaypointInformation(id, null, null, null)
    }

    /**
     * Sets or clears a segment's waypoint data and keeps the tour's separate waypoint list in
     * step. With an icon but no title, the title falls back to a location name for the point and
     * then to a fixed string resource; without an icon the given title is used as is.
     */
    private fun updateWaypointInformation(
        id: String,
        title: String?,
        icon: WaypointIcon?,
        description: String?
    ) {
        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return
        val segmentIndex = LocationConverter.indexOfSegment(path, id)

        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return
        }

        val segment = path.segments[segmentIndex] ?: return
        val updatedPath = addCurrentStateToUndo()?.path ?: return

        val updatedTitle =
            if (icon != null) {
                title ?: segment.point?.let {
                    LocationConverter.locationName(it, getApplication<Application>())
                } ?: getApplication<Application>().getString(R.string.manually_waypoint)
            } else {
                title
            }

        // Update the segment's metadata
        val updatedSegment = segment.newBuilder()
            .meta(
                LocationConverter.toMetaBuilder(segment.meta)
                    .title(updatedTitle)
                    .waypointIcon(icon?.name)
                    .waypointDescription(description)
                    .build()
            )
            .build()

        // Update the corresponding waypoint
        val updatedWaypoints = tour?.value?.waypoints?.toMutableList() ?: mutableListOf()

        if (updatedSegment.point != null) {
            val referenceWaypoint: Waypoint?
            val waypointIterator = updatedWaypoints.iterator()

            // A segment that already had an icon owns one entry of the waypoint list. The entry
            // nearest to the point is taken as that entry and removed, and a new one is added when
            // an icon is given. The scan keeps the first entry on equal distances, and an empty
            // list removes nothing.
            referenceWaypoint =
                if (segment.meta?.waypointIcon != null) {
                    // Find the waypoint closest to the given point and remove it
                    var closestWaypoint: Waypoint? = null

                    if (waypointIterator.hasNext()) {
                        closestWaypoint = waypointIterator.next()
                        var distance = closestWaypoint.point.distanceTo(updatedSegment.point!!)

                        while (waypointIterator.hasNext()) {
                            val waypoint = waypointIterator.next()
                            val waypointDistance = waypoint.point.distanceTo(updatedSegment.point!!)

                            if (distance > waypointDistance) {
                                closestWaypoint = waypoint
                                distance = waypointDistance
                            }
                        }
                    }

                    closestWaypoint
                } else {
                    null
                }

            referenceWaypoint?.let {
                updatedWaypoints.remove(it)
            }

            // Add a new waypoint with the new information
            if (icon != null) {
                updatedWaypoints.add(
                    Waypoint.builder()
                        .title(updatedTitle)
                        .icon(icon)
                        .description(description)
                        .point(updatedSegment.point)
                        .build()
                )
            }
        }

        // Update the tour's path
        val prevSegment = updatedPath.segments.getOrNull(segmentIndex - 1)

        // If the segment is no longer a way point, then analyze whether to combine with the previous segment ...
        if ((icon == null) && (prevSegment != null) && prevSegment.isRouting() && updatedSegment.isRouting()) {
            // Clearing the waypoint lets two adjoining segments passing isRouting() become one:
            // the previous segment gets its point, its line, this point and this line, and this
            // segment is removed. For the first segment getOrNull(-1) is null, so only the
            // metadata changes.
            val newCoordinates = mutableListOf<ApiLocation>()

            prevSegment.point?.apply { newCoordinates.add(this) }

            prevSegment.main?.joinedCoordinates()?.apply {
                newCoordinates.addAll(this)
            }

            updatedSegment.point?.apply { newCoordinates.add(this) }

            updatedSegment.main?.joinedCoordinates()?.apply {
                newCoordinates.addAll(this)
            }

            val speed = prevSegment.meta?.routing?.speed
                ?: routingSpeed ?: defaultRoutingSpeed
            val updatedSegmentWithMergedPreviousSegment = prevSegment.newBuilder()
                .from(routePoints(newCoordinates, speed))
                .build()
            val updatedPathWithMergedSegments = updatedPath.newBuilder()
                .replace(segmentIndex - 1, updatedSegmentWithMergedPreviousSegment)
                .remove(segmentIndex)
                .build()

            updateTour(updatedPathWithMergedSegments, updatedWaypoints)
        } else {
            val updatedPathWithUpdatedSegment = updatedPath.newBuilder()
                .replace(segmentIndex, updatedSegment)
                .build()

            updateTour(updatedPathWithUpdatedSegment, updatedWaypoints)
        }

        // Set to IDLE even though no routing task runs; waypoint edits never start one.
        _progressState.value = State.IDLE
    }

    // endregion

    // region Misc

    fun optionsForSnippet(snippet: OoiSnippet): List<SnippetOptions> {
        // A segment-point snippet gets exactly one option: SPLIT_SEGMENT when isRouting fails for
        // its segment's input type, INSERT_SEGMENT_POINT when exists() is false, otherwise
        // DELETE_SEGMENT_POINT.
        if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.SEGMENT_POINT) {
            return ((snippet as OtherSnippet).data as SegmentPointSnippetData)
                .let {
                    when {
                        !isRouting(it.segmentInputType) -> {
                            listOf(SnippetOptions.SPLIT_SEGMENT)
                        }
                        !it.exists() -> {
                            listOf(SnippetOptions.INSERT_SEGMENT_POINT)
                        }
                        else -> {
                            listOf(SnippetOptions.DELETE_SEGMENT_POINT)
                        }
                    }
                }
        }

        val path = tour?.value?.path

        // Other snippets are matched to a segment by id. Off the path the offer is
        // AS_START_SEGMENT or AS_NEXT_SEGMENT; on it, waypoints get EDIT_WAYPOINT and other
        // segments DELETE_SEGMENT plus CREATE_WAYPOINT, with AS_NEXT_SEGMENT prepended except for
        // the last segment. A single-segment path reaches the last-segment case, so index 0 gets
        // AS_NEXT_SEGMENT only when more segments follow.
        return if (path != null) {
            val index = LocationConverter.indexOfSegment(path, snippet.id)
            val segmentOfSnippet = path.segments.getOrNull(index)

            val options: List<SnippetOptions> = if (segmentOfSnippet != null && LocationConverter.isWaypoint(segmentOfSnippet)) {
                listOf(
                    SnippetOptions.EDIT_WAYPOINT
                )
            } else {
                listOf(
                    SnippetOptions.DELETE_SEGMENT,
                    SnippetOptions.CREATE_WAYPOINT
                )
            }

            when {
                (index == -1) && path.segments.isEmpty() -> {
                    // snippet is not on the path, path is empty
                    listOf(
                        SnippetOptions.AS_START_SEGMENT
                    )
                }
                (index == -1) -> {
                    // snippet is not on the path, path has segments
                    listOf(SnippetOptions.AS_NEXT_SEGMENT)
                }
                ((index == 0) && (path.segments.size > 1)) -> {
                    // For a segment that is the start ...
                    listOf(
                        SnippetOptions.AS_NEXT_SEGMENT
                    ) + options
                }
                (index == path.segments.size - 1) -> {
                    // ... or for the last segment
                    options
                }
                else -> {
                    // ... for any other segment
                    listOf(
                        SnippetOptions.AS_NEXT_SEGMENT
                    ) + options
                }
            }
        } else {
            listOf(
                SnippetOptions.AS_START_SEGMENT
            )
        }
    }

    /**
     * The flag flips even when no tour is loaded; with a path, the last segment's input type is
     * then aligned as in updateLastSegmentInputType, without an undo entry.
     */
    fun toggleRoutingEngine() {
        // Update the input value for the routing engine
        isRoutingEngineEnabled = !isRoutingEngineEnabled

        // Get the tour and find out if it contains any points
        val tourValue = tour?.value ?: return
        val path = tourValue.path ?: return
        val segments = path.segments
        if (segments.isNullOrEmpty()) {
            return
        }

        // Get the last segment of the tour and compare its input type
        val targetSegmentIndex = segments.lastIndex
        val segment = segments.lastOrNull() ?: return
        val newInputType = if (isRoutingEngineEnabled) InputType.ROUTING else InputType.MANUAL

        // Apply changes, if the input types are different
        if (newInputType != segment.meta?.inputType) {
            val updatedPath = path.newBuilder()
                .replace(targetSegmentIndex, segment.newBuilder()
                    .meta(
                        LocationConverter
                            .toMetaBuilder(segment.meta)
                            .inputType(newInputType)
                            .build()
                    )
                    .build()
                )
                .build()

            updateTour(updatedPath)
        }
    }

    /**
     * Tries each source group in order with a blocking sync call and returns the first non-empty
     * result paired with the group that produced it, or null when every group returns nothing.
     * With groups [[A], [OSM]], OSM is asked only when A yields no route. It blocks, so it is only
     * called from RoutingTask's background work.
     */
    private fun loadRoutesBlocking(routingSources: Array<Array<RoutingModule.RoutingSource>>, query: RoutingQuery): Pair<Array<RoutingModule.RoutingSource>, List<GeoJsonFeatureCollection>>? {
        routingSources.forEach {
            val routes = oa.routing().loadRoutes(it.asList(), query).sync()

            if (!routes.isNullOrEmpty()) {
                return Pair(it, routes)
            }
        }

        return null
    }

    /**
     * Opens the tour once per view model: the first call fixes the id and editing mode, and later
     * calls return the same mediator whatever they pass. The extras given to
     * ToursRepositoryLiveData carry a title formatted with the current date and time, the current
     * category's title and id, sync disallowed and the plan flag.
     */
    fun tour(ooiId: String? = null, editingMode: Boolean): LiveData<Tour> {
        tourMediatorLiveData?.let {
            return it
        }

        this.isInEditingMode = editingMode && (ooiId != null)

        val extras = Bundle()
        val title = PlaceholderFormatter.from(getApplication<Application>(), R.string.default_tour_title)
            .firstParam(DateFormat.getDateTimeInstance().format(Date()))

        extras.putString("title", title.format())
        extras.putString("category_title", routingCategory.title)
        extras.putString("category_id", routingCategory.id)
        extras.putBoolean("allowed_to_sync", false)
        extras.putBoolean("is_plan", true)

        val tourLiveData = ToursRepositoryLiveData(getApplication<Application>(), ooiId, extras)
        tour = tourLiveData

        val mediator = OAMediatorLiveData<Tour>(getApplication<Application>())
        val loadCallback = TourLoadCallback(mediator, this, tourLiveData)
        // On every tour emission the mediator runs TourLoadCallback, then retries category setup
        // and aligns the last segment's input type. tour is assigned before the mediator starts,
        // so these steps can read it.
        mediator.addSource(tourLiveData) {
            loadCallback(tourLiveData.value)
            tryInitializeRoutingCategory()
            updateLastSegmentInputType()
        }
        mediator.start()
        tourMediatorLiveData = mediator

        return mediator
    }

    /**
     * An incomplete tour first gets the edit flag. The event is picked from the two flags:
     * navigation or template, each optionally discarding. With savable changes the event is sent
     * only after saveAndThen completes, with BUSY shown meanwhile; otherwise it is sent at once.
     */
    fun saveAndStartTracking(discardTour: Boolean, startAsNavigation: Boolean) {
        val current = tour?.value ?: return

        if (LocationConverter.isIncomplete(current)) {
            tour?.update(LocationConverter.applyEditFlag(current.newBuilder(), true).build())
        }

        val navigationEvent =
            if (startAsNavigation) {
                if (discardTour) {
                    NavigationEvent.NAVIGATION_DISCARD
                } else {
                    NavigationEvent.NAVIGATION
                }
            } else {
                if (discardTour) {
                    NavigationEvent.USE_AS_TEMPLATE_DISCARD
                } else {
                    NavigationEvent.USE_AS_TEMPLATE
                }
            }

        if (canSave()) {
            _progressState.value = State.BUSY
            tour?.saveAndThen(false) {
                _progressState.value = State.IDLE
                _navigationEvent.value = navigationEvent
            }
        } else {
            _navigationEvent.value = navigationEvent
        }
    }

    /**
     * Same save-then-notify order as saveAndStartTracking; a tour opened for editing gets CLOSE, a
     * newly planned one EDIT_TOUR.
     */
    fun saveAndExit() {
        val current = tour?.value ?: return

        if (LocationConverter.isIncomplete(current)) {
            tour?.update(LocationConverter.applyEditFlag(current.newBuilder(), true).build())
        }

        val navigationEvent = if (isInEditingMode) NavigationEvent.CLOSE else NavigationEvent.EDIT_TOUR

        if (canSave()) {
            _progressState.value = State.BUSY
            tour?.saveAndThen(false) {
                _progressState.value = State.IDLE
                _navigationEvent.value = navigationEvent
            }
        } else {
            _navigationEvent.value = navigationEvent
        }
    }

    /**
     * True, if there are undoable edits and the tour has local changes.
     */
    fun canSave(): Boolean {
        // Both parts are needed: an undo entry from this session and unsaved changes reported by
        // the repository live data.
        return (canUndo && tour?.hasLocalChanges() == true)
    }

    /**
     * True for a valid tour that has an id, isn't syncing and isn't opened in editing mode.
     */
    fun isAlreadySaved(): Boolean {
        return (tour?.id != null
            && tour?.isSyncing == false
            && !isInEditingMode
            && tour?.value?.isValid == true
            )
    }

    /**
     * Rebuilds routingSources each time UserMapsLiveData emits a value with a map style. Sources
     * of the style's base other than OSM form the first group and OSM alone the fallback group, as
     * in [[A, B], [OSM]]; with none, only [[OSM]]. A null value or style leaves routingSources as
     * it was. The previous observer is removed first, so repeated calls keep a single observer.
     */
    private fun updateRoutingBackends() {
        val userMapsLiveData = UserMapsLiveData.getInstance(getApplication<Application>())
        userMapsObserver?.let { userMapsLiveData.removeObserver(it) }
        userMapsLiveData.observeForever(Observer<UserMaps?> { userMaps ->
            if (userMaps == null) {
                return@Observer
            }

            userMaps
                .getMapStyle(getApplication<Application>())?.apply {
                    val sources = LocationConverter.routingSourcesOf(base).filter {
                        (it != RoutingModule.RoutingSource.OSM)
                    }

                    routingSources =
                        if (sources.isNotEmpty()) {
                            arrayOf(
                                sources.toTypedArray(),
                                arrayOf(RoutingModule.RoutingSource.OSM)
                            )
                        } else {
                            arrayOf(
                                arrayOf(RoutingModule.RoutingSource.OSM)
                            )
                        }
                }
        }.also { userMapsObserver = it })
    }

    /**
     * Every preference change triggers a rebuild; the key is not checked.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        updateRoutingBackends()
    }

    // endregion

    inner class RoutingTask(val oa: OAX, private val callback: (() -> Unit)? = null) :
        AsyncTask<Int, Void, TourPath>() {

        /**
         * Path read on the main thread in onPreExecute; doInBackground routes on this value only,
         * not on the live tour.
         */
        var path: TourPath? = null

        /**
         * Applies updateRoute for each index in the given order, each step working on the previous
         * step's output. Null indices are skipped, but a null from updateRoute, caused by a
         * missing point, drops the whole result and the tour stays as it was.
         */
        override fun doInBackground(vararg indices: Int?): TourPath? {
            var currentPath = path ?: return null

            for (index in indices.filterNotNull()) {
                currentPath = updateRoute(currentPath, index) ?: return null
            }

            return currentPath
        }

        /**
         * Runs on the main thread: the progress state always returns to IDLE, even when routing
         * failed, and only a non-null path is written. The optional callback runs last.
         */
        override fun onPostExecute(result: TourPath?) {
            _progressState.value = State.IDLE

            if (result != null) {
                updateTour(result)
            }

            callback?.invoke()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            path = tour?.value?.path
        }

        /**
         * Recomputes the leg stored in segment segmentIndex, from its point to the next segment's
         * point, and refreshes the path meta. Out-of-range indices return the path unchanged,
         * which lets callers pass index - 1 or duplicates without checks.
         */
        private fun updateRoute(currentPath: TourPath?, segmentIndex: Int): TourPath? {
            if (currentPath == null) {
                return null
            }

            var path: TourPath = currentPath

            if ((segmentIndex < 0) || (segmentIndex >= path.segments.size)) {
                return path
            }

            // Path-level input type when the path meta has none: ROUTING if any segment is
            // ROUTING, else MANUAL.
            val inputTypeFallback = {
                if (path.segments.any { it.meta?.inputType == InputType.ROUTING }) {
                    InputType.ROUTING
                } else {
                    InputType.MANUAL
                }
            }

            // Routing metadata based on the engine used by most of the routed segments
            val routingFallback = {
                val routingEngine = path.segments.filter {
                    // Ties between engine groups go to the group met first in path order, since
                    // groupBy keeps first-seen order and maxByOrNull keeps the first maximum; with
                    // no ROUTING segment the engine is UNKNOWN. The path's mode, else routingMode,
                    // completes the meta.
                    it.meta?.inputType == InputType.ROUTING
                }.groupBy {
                    it.meta?.routing?.engine
                }.maxByOrNull {
                    it.value.size
                }?.value?.firstOrNull()?.meta?.routing?.engine ?: RoutingEngine.UNKNOWN

                LocationConverter.routingBuilder(path.meta?.routing)
                    .engine(routingEngine)
                    .mode(path.meta?.routing?.mode ?: routingMode)
                    .build()
            }

            var firstSegment = path.segments[segmentIndex]

            // The last segment has no next point, so it is reset to a one-coordinate line at its
            // point with its routing meta cleared and its input type following the engine toggle;
            // after a delete, the new last segment drops its old route here.
            if (segmentIndex == path.segments.size - 1) {
                val lineString = if (firstSegment.point != null) {
                    LineString.builder().coordinates(CollectionUtils.wrap(firstSegment.point)).build()
                } else {
                    null
                }
                val updatedInputType = if (isRoutingEngineEnabled) InputType.ROUTING else InputType.MANUAL

                val updatedSegment = firstSegment.newBuilder()
                    .from(listOfNotNull(lineString?.let { GeoJsonUtils.normalize(it) }))
                    .meta(
                        LocationConverter
                            .toMetaBuilder(firstSegment.meta)
                            .inputType(updatedInputType)
                            .routing(null)
                            .build()
                    )
                    .build()

                val inputType = path.meta?.inputType ?: inputTypeFallback()
                val routing = if (inputType == InputType.ROUTING) path.meta?.routing ?: routingFallback() else null

                return path.newBuilder().replace(segmentIndex, updatedSegment)
                    .meta(
                        LocationConverter
                            .toMetaBuilder(path.meta)
                            .inputType(inputType)
                            .routing(routing)
                            .build()
                    )
                    .build()
            }

            val secondSegment = path.segments[segmentIndex + 1]
            val fromPoint = firstSegment.point
            val toPoint = secondSegment.point

            // A missing point at either end returns null, which makes doInBackground discard the
            // whole task's result.
            if (fromPoint == null || toPoint == null) {
                return null
            }

            // The query speed is routingSpeed or the default, not the segment's stored speed.
            // useRouting is the negation of isRouting() for the segment's input type, falling back
            // to the path's input type.
            val segmentRoutingSpeed = routingSpeed ?: defaultRoutingSpeed
            val segmentInputType = path.segments[segmentIndex].meta?.inputType ?: path.meta?.inputType
            var useRouting = !isRouting(segmentInputType)

            if (useRouting) {
                // Calculate the route
                val properties = mutableSetOf(
                    RoutingQuery.Property.WAYTYPE
                )

                // Way types are always requested; crossings are added when navigation is enabled,
                // and carrying sections when the category has a cycling or MTB overlay.
                if (NavigationHelper.isNavigationEnabled(getApplication<Application>())) {
                    properties.add(RoutingQuery.Property.CROSSING)
                }

                if (routingCategory.mapOverlays.contains(MapOverlayType.CYCLING) ||
                    routingCategory.mapOverlays.contains(MapOverlayType.MTB)) {
                    properties.add(RoutingQuery.Property.CARRY)
                }

                val query = RoutingQuery.builder()
                    .properties(properties)
                    .from(fromPoint)
                    .to(toPoint)
                    .mode(routingMode)
                    .profile(routingProfile)
                    .speed(segmentRoutingSpeed)
                    .build()
                val routingResult = loadRoutesBlocking(routingSources, query)

                if (routingResult != null) {
                    // OSRM is recorded only when the group that answered was exactly the OSM-only
                    // group; any other group counts as ZENDELIX.
                    val routingEngine = if ((routingResult.first.size == 1) && (routingResult.first[0] == RoutingModule.RoutingSource.OSM)) {
                        RoutingEngine.OSRM
                    } else {
                        RoutingEngine.ZENDELIX
                    }

                    // On success the segment takes the returned routes and ROUTING meta holding
                    // mode, speed, category name and the engine chosen above.
                    val categoryName = routingCategory.routing?.categoryName
                        ?: RoutingModule.DEFAULT_ROUTING.categoryName

                    firstSegment = firstSegment.newBuilder()
                        .from(routingResult.second)
                        .meta(
                            LocationConverter
                                .toMetaBuilder(firstSegment.meta)
                                .inputType(InputType.ROUTING)
                                .routing(
                                    LocationConverter.routingBuilder(firstSegment.meta?.routing)
                                        .mode(routingMode)
                                        .speed(segmentRoutingSpeed)
                                        .categoryName(categoryName)
                                        .engine(routingEngine)
                                        .build()
                                )
                                .build()
                        )
                        .build()
                } else {
                    // postValue is needed because this runs on the background thread. Either way
                    // the leg then falls back to a straight line below.
                    if (ConnectivityUtils.isNetworkAvailable(getApplication<Application>().applicationContext)) {
                        _notificationEvent.postValue(NotificationEvent.ROUTING_ERROR)
                    } else {
                        _notificationEvent.postValue(NotificationEvent.ROUTING_ERROR_NO_NETWORK)
                    }

                    useRouting = false
                }
            }

            if (!useRouting) {
                // Fallback line: a segment passing isRouting() keeps its coordinates between the
                // two end points, so from, [B, C], to gives [from, B, C, to]; otherwise the line
                // is just [from, to]. The engine is cleared because no routing source produced
                // this line.
                val points =
                    if (firstSegment.isRouting()) {
                        val result = mutableListOf(fromPoint)
                        firstSegment.main?.joinedCoordinates()?.let { result.addAll(it) }
                        result.add(toPoint)
                        result
                    } else {
                        mutableListOf(fromPoint, toPoint)
                    }

                firstSegment = firstSegment.newBuilder()
                    .from(routePoints(points, segmentRoutingSpeed))
                    .meta(LocationConverter.toMetaBuilder(firstSegment.meta)
                        .routing(firstSegment.meta?.routing?.newBuilder()?.engine(null)?.build())
                        .build())
                    .build()
            }

            // Close gaps between the previous and the current segment
            if (segmentIndex > 0) {
                val previousIndex = segmentIndex - 1
                val previousSegment = path.segments[previousIndex]
                val previousEnd = previousSegment.main.joinedCoordinates().lastOrNull()
                val currentStart = firstSegment.main.joinedCoordinates().firstOrNull()

                // A gap above 1.0 in distanceTo's units gets a two-point joining line: appended to
                // each route of a previous segment failing isRouting(), otherwise prepended to
                // each route of this segment.
                if (previousEnd != null && currentStart != null && currentStart.distanceTo(previousEnd) > 1.0) {
                    if (!previousSegment.isRouting()) {
                        val previousRoutes = previousSegment.routes.map { featureCollection ->
                            val gapFeature = LineString.builder().coordinates(listOf(previousEnd, currentStart)).build().asFeature()

                            featureCollection.newBuilder()
                                .features(featureCollection.features + listOf(gapFeature))
                                .build()
                        }

                        path = path.newBuilder()
                            .replace(previousIndex, previousSegment.newBuilder().routes(previousRoutes).build())
                            .build()
                    } else {
                        val routes = firstSegment.routes.map { featureCollection ->
                            val gapFeature = LineString.builder().coordinates(listOf(previousEnd, currentStart)).build().asFeature()

                            featureCollection.newBuilder()
                                .features(listOf(gapFeature) + featureCollection.features)
                                .build()
                        }

                        firstSegment = firstSegment.newBuilder().routes(routes).build()
                    }
                }
            }

            // Update both the segment inside the path and the path's metadata
            // The routing metadata is only being used, if the input type is routing.
            val inputType = path.meta?.inputType ?: inputTypeFallback()
            // inputType and routing both come from the path meta when present, so the fallback
            // lambdas run only for paths that lack them.
            val routing = if (inputType == InputType.ROUTING) path.meta?.routing ?: routingFallback() else null

            return path.newBuilder().replace(segmentIndex, firstSegment)
                .meta(
                    LocationConverter
                        .toMetaBuilder(path.meta)
                        .inputType(inputType)
                        .routing(routing)
                        .build()
                )
                .build()
        }
    }

    /**
     * The two preference names locate the last chosen category id; STACK_SIZE caps the undo
     * history.
     */
    companion object {
        const val PREFERENCES_TOURPLANNER = "tour_planner_preferences"
        const val PREFERENCE_LAST_CATEGORY = "preference_last_category"
        private const val STACK_SIZE = 25

        @JvmStatic
        fun markerChar(index: Int): String {
            // Maps an index to a marker letter: 0 to 25 give A to Z (codes 65 to 90), 26 to 51
            // skip the six codes after Z and give a to z, and larger indices wrap via abs and
            // modulo 52. For 27: 65 + 27 = 92, outside 65 to 90, plus 6 is 98, which is b; 53
            // wraps to 1, which is B.
            val idx = 65 + abs(index) % 52
            val aIndex = if (65 <= idx && 90 >= idx) idx else idx + 6
            return aIndex.toChar().toString()
        }
    }
}
