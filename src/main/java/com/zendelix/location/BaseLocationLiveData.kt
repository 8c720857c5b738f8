/*
 * Turns location engine results into LiveData values, keeping a new location only when isBetterFix
 * ranks it above the current one. onActive calls startLocationRequests, which registers the engine
 * callback on the main looper and the geoid correction; onInactive removes both. Each result
 * reaches updateLocation through a callback that holds the LiveData weakly. Subclasses supply the
 * request settings through locationRequest.
 */
package com.zendelix.location

import android.content.ContentValues.TAG
import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.zendelix.framework.LastKnownLocations
import com.zendelix.location.geoid.NmeaGeoidCorrection
import java.lang.ref.WeakReference

/**
 * A live data object that maintains its own location engine listener.
 *
 * Use [startLocationRequests] to update the location request and re-register.
 */
abstract class BaseLocationLiveData protected constructor(private val context: Context) :
    MutableLiveData<Location>() {

    private val locationEngine = LocationEngineProvider.getBestLocationEngine(context)
    /**
     * Created lazily and then reused, so removeLocationUpdates and requestLocationUpdates always
     * refer to the same callback object.
     */
    private val locationEngineListener by lazy { LiveDataLocationEngineCallback(this) }
    private val nmeaGeoidCorrection = NmeaGeoidCorrection()

    protected abstract val locationRequest: LocationEngineRequest

    override fun onActive() {
        super.onActive()

        startLocationRequests()
    }

    override fun onInactive() {
        super.onInactive()

        locationEngine.removeLocationUpdates(locationEngineListener)
        nmeaGeoidCorrection.unregister(context)
    }

    internal class LiveDataLocationEngineCallback(liveData: BaseLocationLiveData) :
        LocationEngineCallback<LocationEngineResult> {

        /**
         * Held weakly so the engine's registration does not keep the LiveData reachable; once it
         * is collected, results are dropped.
         */
        private val liveDataWeakReference: WeakReference<BaseLocationLiveData> =
            WeakReference(liveData)

        override fun onSuccess(result: LocationEngineResult) {
            liveDataWeakReference.get()?.updateLocation(result.lastLocation)
        }

        override fun onFailure(exception: Exception) {
            Log.e(TAG, "Failed to obtain last location update", exception)
        }

    }

    protected fun updateLocation(location: Location?) {
        // Every location, including rejected or null ones, goes to the geoid correction before the
        // better-fix check.
        nmeaGeoidCorrection.add(location)

        // A null or worse location keeps the previous value, but assigning it again still notifies
        // observers.
        value = if (location?.isBetterFix(value) == true) {
            location
        } else {
            value
        }
    }

    fun startLocationRequests() {
        if (!LastKnownLocations.isAvailable(context)) {
            // Location updates are not available on this device
            return
        }

        // Removing first keeps a repeated call, such as after a request change, from registering
        // the callback twice.
        locationEngine.removeLocationUpdates(locationEngineListener)
        if (hasActiveObservers()) {
            locationEngine.requestLocationUpdates(
                locationRequest,
                locationEngineListener,
                Looper.getMainLooper()
            )
            nmeaGeoidCorrection.register(context)
        }
    }

}
