/*
 * Forwards a route course manager's locations into LiveData. It registers as the manager's
 * listener only while observers are active and unregisters when the last one leaves. Each update
 * publishes only the last location of its batch. The other listener callbacks do nothing.
 */
package com.zendelix.navigation

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle

/**
 * The newest recorded location of a route course manager (route-matched where it matches), while
 * observed.
 */
class DataCollectorLocationLiveData(private val routeCourseManager: RouteCourseManager) : LiveData<Location>(),
    DataCollector.Listener {

    /** The manager is recording. */
    val isStarted: Boolean
        get() = routeCourseManager.state == DataCollector.State.STARTED

    override fun onActive() {
        routeCourseManager.registerListener(this)
    }

    override fun onInactive() {
        routeCourseManager.unregisterListener(this)
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // value is set directly, which LiveData allows only on the main thread. An empty batch
        // leaves the value unchanged.
        locations.lastOrNull()?.let { value = it }
    }

    /**
     * State changes are not published; isStarted reads the manager's state when asked.
     */
    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {}
    override fun onDataUpdated(data: DataCollectorBundle) {}
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
}
