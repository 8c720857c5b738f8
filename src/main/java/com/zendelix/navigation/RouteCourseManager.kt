package com.zendelix.navigation

import android.content.Context
import android.location.Location
import android.os.AsyncTask
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.geojson.GeoJson
import kotlin.properties.Delegates

class RouteCourseManager(
  val context: Context,
  developerModeActive: Boolean,
  enableRouteMatching: Boolean
) : DataCollector.Listener {

  var routeMatcher: RouteMatcher? by Delegates.observable(initialValue = null) { _, from, to ->
    if (from != to) {
      // Read before cancelRouteCourseUpdate, because that call sets routeCourse to null.
      val destinationReached = routeCourse?.finishReached ?: false
      cancelRouteCourseUpdate()
      for (listener in routeCourseListeners) {
        listener.onRouteChanged(from?.route, to?.route, destinationReached)
      }
    }
  }
  var routeCourse: RouteCourse? = null
  private var routeCourseUpdateTask: RouteCourseUpdateTask? = null

  interface Listener {
    fun onRouteCourseUpdated(routeCourse: RouteCourse)

    /**
     * Called when the routes changes
     *
     * @param oldRoute the old route. It's possible that we had no route before and this may be null.
     * @param newRoute the new route. It's possible that we have no route anymore and this may be null.
     * @param destinationReached Flag which is true if the destination point of the old route was reached
     */
    fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)
  }

  private val dataCollector: DataCollector = DataCollector(context, developerModeActive)
  private val dataCollectorListeners = mutableListOf<DataCollector.Listener>()
  private val isRouteMatchingEnabled = enableRouteMatching
  private val routeCourseListeners = mutableListOf<Listener>()

  private var _latestLocations = mutableListOf<Location>()
  private var _originalLocations = mutableListOf<Location>()

  val state: DataCollector.State
    get() = dataCollector.state

  val latestData: DataCollectorBundle
    get() = dataCollector.latestData

  val isActive: Boolean
    get() = dataCollector.isActive

  /**
   * The latest locations. The locations will be route matcher corrected if you use a route course manager with route matching enabled
   */
  val latestLocations: List<Location>
    get() = (if (isRouteMatchingEnabled) _latestLocations else _originalLocations).toList()

  /**
   * The latest locations. The locations will always be unaltered, even if you use a route course manager with route matching enabled
   */
  val originalLocations: List<Location>
    get() = _originalLocations.toList()

  fun initialize() {
    dataCollector.initialize()
    dataCollector.addListener(this)
  }

  fun release() {
    dataCollector.removeListener(this)
    dataCollector.release()
    cancelRouteCourseUpdate()
    _latestLocations.clear()
    _originalLocations.clear()
  }

  private fun cancelRouteCourseUpdate() {
    routeCourse = null
    // Cancelling with false does not interrupt a running task. Only the stored course is cleared.
    routeCourseUpdateTask?.cancel(false)
  }

  fun start() {
    dataCollector.start()
  }

  fun pause() {
    dataCollector.pause()
  }

  fun stop() {
    dataCollector.stop()
    _latestLocations.clear()
    _originalLocations.clear()
  }

  /**
   * Adds a data collector listener and notifies it immediately with the current data and locations
   */
  fun registerListener(listener: DataCollector.Listener) {
    // A listener that is already registered is not notified again.
    if (!dataCollectorListeners.contains(listener)) {
      dataCollectorListeners.add(listener)

      val currentData = dataCollector.latestData
      listener.onDataUpdated(currentData)
      // Passes the live list, not a copy like the getters return.
      if (isRouteMatchingEnabled) listener.onLocationsUpdated(_latestLocations)
      else listener.onLocationsUpdated(_originalLocations)
      listener.onTrackingThresholdCrossed(currentData.isLowSpeed)
    }
  }

  /**
   * Removes a listener
   */
  fun unregisterListener(listener: DataCollector.Listener) {
    dataCollectorListeners.remove(listener)
  }

  /**
   * Recovers the data collector with the given arguments.
   *
   * @param data the last data bundle
   * @param locations the last locations object
   * @param state the last state to recover from
   */
  fun recoverState(data: DataCollectorBundle, locations: List<Location>, state: DataCollector.State) {
    dataCollector.recover(data, locations, state)
  }

  override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
    if (current == DataCollector.State.STOPPED) {
      // Clearing the matcher fires onRouteChanged before the state listeners hear about STOPPED.
      routeMatcher = null
      cancelRouteCourseUpdate()
    }
    for (listener in dataCollectorListeners) {
      listener.onStateChanged(previous, current)
    }
  }

  override fun onDataUpdated(data: DataCollectorBundle) {
    for (listener in dataCollectorListeners) {
      listener.onDataUpdated(data)
    }
  }

  override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    for (listener in dataCollectorListeners) {
      listener.onTrackingThresholdCrossed(isLowSpeed)
    }
  }

  override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    for (listener in dataCollectorListeners) {
      listener.onGPSSignalStateChanged(gpsSignalMissing, gpsEnabled)
    }
  }

  override fun onLocationsUpdated(locations: List<Location>) {
    // The whole batch is kept (a recovered recording arrives as one); its newest fix is matched.
    // An empty list changes nothing.
    locations.lastOrNull()?.let { location ->
      _originalLocations.addAll(locations)

      // Copied to a local so the delegated property can't change between the null check and its
      // use in the task.
      val routeMatcher = routeMatcher
      if (routeMatcher == null) {
        // Without a matcher the raw fix also goes into the matched list; the unaltered list is
        // sent when route matching is disabled.
        _latestLocations.addAll(locations)
        for (listener in dataCollectorListeners) {
          listener.onLocationsUpdated(if (isRouteMatchingEnabled) _latestLocations else _originalLocations)
        }
      } else {

        // Only one matching task runs at a time. Fixes that arrive while it runs are kept in the
        // original list but never matched; the next result adds the skipped features' coordinates
        // to the matched list instead.
        if (routeCourseUpdateTask?.status != AsyncTask.Status.RUNNING) {
          val routeCourseUpdateTask = RouteCourseUpdateTask(
            routeMatcher = routeMatcher,
            state = dataCollector.state,
            dataCollectorBundle = dataCollector.latestData
          ) { routeCourse ->
            routeCourse.locationMatch.matchGeometry.forEach { feature ->
              _latestLocations.addAll(feature.joinedCoordinates().map { it.asLocation() })
            }
            _latestLocations.add(routeCourse.locationMatch.location)

            if (isRouteMatchingEnabled) {
              for (listener in dataCollectorListeners) {
                listener.onLocationsUpdated(_latestLocations)
              }
            } else {
              for (listener in dataCollectorListeners) {
                listener.onLocationsUpdated(_originalLocations)
              }
            }

            // Stored before listeners run, so one registered during a callback gets the new
            // course.
            this.routeCourse = routeCourse

            for (listener in routeCourseListeners) {
              listener.onRouteCourseUpdated(routeCourse)
            }
            // routeCourse is assigned before this check, so clearing the matcher reports
            // destinationReached as true to onRouteChanged and then sets routeCourse back to null.
            if (this.routeCourse?.finishReached == true) {
              this.routeMatcher = null
            }
          }
          this.routeCourseUpdateTask = routeCourseUpdateTask
          routeCourseUpdateTask.execute(location)
        }
      }
    }
  }

  /**
   * Adds a route course listener and notifies it immediately with the current route course (if there is any)
   */
  fun registerListener(listener: Listener) {
    if (!routeCourseListeners.contains(listener)) {
      routeCourseListeners.add(listener)
      routeCourse?.let { listener.onRouteCourseUpdated(it) }
    }
  }

  /**
   * Removes a listener
   */
  fun unregisterListener(listener: Listener) {
    routeCourseListeners.remove(listener)
  }

}
