/*
 * Marks stored tracks and tours as allowed to sync, leaving out the track currently being
 * recorded. It reports completion through a `Boolean` live data. That live data is created and
 * started once per view model and stopped in `onCleared`, and `reload` runs the marking again.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.trackrecorder.TrackingSettings

class PendingSyncOoiSnippetsViewModel(application: Application) : AndroidViewModel(application) {

    private var pendingSyncLiveData: OALiveData<Boolean>? = null

    fun prepareSync(): LiveData<Boolean> = pendingSyncLiveData ?: object : OALiveData<Boolean>(getApplication()) {

        override fun forceRefresh() {
            val manager = RepositoryManager.instance(getApplication())

            // All tracks except the active one, then all tours, are allowed to sync
            manager.tracks
                .setAllAllowedToSyncExcept(TrackingSettings(getApplication()).recordingTrackId())
                .chain {
                    // This runs only after the track step, so tracks are marked before tours.
                    manager.tours.setAllAllowedToSyncExcept()
                }
                .async(object : ResultListener<Void> {
                    override fun onResult(result: Void?) {
                        // The result is always `true` once the chain reports, since the `Void`
                        // result carries no value.
                        value = true
                    }
                })
        }
    }.apply {
        start()
        pendingSyncLiveData = this
    }

    override fun onCleared() {
        super.onCleared()

        pendingSyncLiveData?.stop()
    }

    /**
     * Does nothing when `prepareSync` has not been called yet.
     */
    fun reload() {
        pendingSyncLiveData?.forceRefresh()
    }
}
