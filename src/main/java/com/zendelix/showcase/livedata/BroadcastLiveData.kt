package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX

/**
 * Reloads data after a broadcast was received or forced ([forceRefresh]), but can still be used
 * like a normal [MutableLiveData].
 */
abstract class BroadcastLiveData<T>(
    val application: Application,
    private val intentFilters: Array<IntentFilter>? = null
) : MutableLiveData<T>() {

    /**
     * Registering one receiver instance for every filter lets a single unregisterReceiver call in
     * stop() remove all of its filters.
     */
    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(application)

    private var receiver: LiveDataChangedReceiver? = null

    /**
     * TRUE between [start] and [stop], FALSE otherwise.
     */
    var started = false
        private set

    /**
     * TRUE if [setValue] was called on this live data.
     */
    var hasData = false
        private set

    /**
     * TRUE if any of the submitted values were non-null, FALSE if all the values until now were null.
     */
    var hadNonNullData = false
        private set

    val oa = OAX(application)

    /**
     * [MutableLiveData.setValue] that updates [hasData] and [hadNonNullData].
     */
    override fun setValue(value: T?) {
        // Set before super.setValue so observers notified during that call already see hasData as
        // true.
        hasData = true
        // Sticky: once a non-null value arrives this stays true, even if null is set later.
        hadNonNullData = hadNonNullData or (value != null)
        super.setValue(value)
    }

    /**
     * Registers the broadcast receiver for the intent filters and loads the data.
     */
    open fun start() {
        // Makes repeated start() calls no-ops, so receivers are not registered twice and data is
        // not reloaded.
        if (!started) {
            started = true

            // Start with receiving broadcasts
            if (intentFilters?.isNotEmpty() == true) {
                receiver = LiveDataChangedReceiver(this)
                intentFilters.forEach { filter ->
                    receiver?.let { broadcastManager.registerReceiver(it, filter) }
                }
            }

            // Receivers are registered before loading, so a broadcast sent while loading still
            // triggers a reload.
            forceRefresh()
        }
    }

    /**
     * Unregisters the broadcast receiver and cancels pending requests once there are no observers left.
     */
    open fun stop() {
        // Does nothing while observers remain; it must be called again after the last one is
        // removed.
        if (started && !hasObservers()) {
            started = false
            receiver?.let { broadcastManager.unregisterReceiver(it) }
            oa.cancel()
        }
    }

    /**
     * Called when a registered broadcast was received.
     */
    open fun forceLoadReceivedBroadcast(intent: Intent) {
        forceRefresh()
    }

    open fun forceLoad() {
        forceRefresh()
    }

    abstract fun forceRefresh()
}
