/*
 * Keeps at most one running detail source and one beacon location history source, reusing each
 * while it is started and its ids match the request, and otherwise stopping it and starting a
 * fresh one. cancelLoadingDetails detaches an owner's observers and stops whichever cached source
 * no longer fits the next visible snippet. onCleared stops both.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BuddyBeaconLocationHistoryLiveData
import com.zendelix.showcase.livedata.OoiDetailedLiveData

class MapSnippetViewModel(application: Application) : AndroidViewModel(application) {

    /*
     * OoiDetailed
     */

    private var ooiDetailedLiveData: OoiDetailedLiveData? = null

    fun detailed(id: String, type: OoiType?): LiveData<OoiDetailed> {
        val liveData = ooiDetailedLiveData
        // A cached source is reused only when it is still started; a stopped one with the same id
        // is replaced.
        if (liveData != null && liveData.started && liveData.id == id) {
            return liveData
        }

        // Stopping before the field is overwritten matters, since afterwards neither onCleared nor
        // cancelLoadingDetails could reach the old instance.
        liveData?.stop()

        return OoiDetailedLiveData(getApplication(), id, type)
            .apply { start() }
            .also { ooiDetailedLiveData = it }
    }

    /*
     * BuddyBeacon
     */

    private var buddyBeaconLiveData: BuddyBeaconLocationHistoryLiveData? = null

    fun buddyBeaconLocationHistory(beaconId: String, buddyId: String): LiveData<BuddyBeaconMessage> {
        val liveData = buddyBeaconLiveData
        if (liveData != null && liveData.started && liveData.beaconId == beaconId && liveData.buddyId == buddyId) {
            return liveData
        }

        liveData?.stop()

        return BuddyBeaconLocationHistoryLiveData(getApplication(), beaconId, buddyId)
            .apply { start() }
            .also { buddyBeaconLiveData = it }
    }

    /*
     * Misc
     */

    override fun onCleared() {
        super.onCleared()
        // Both are stopped so no load keeps running after the view model is gone.
        ooiDetailedLiveData?.stop()
        buddyBeaconLiveData?.stop()
    }

    /**
     * Inform the view model about a new snippet. The current live data will
     * be stopped if needed.
     */
    fun cancelLoadingDetails(lifecycleOwner: LifecycleOwner, nextVisibleSnippet: OoiSnippet?) {
        ooiDetailedLiveData?.removeObservers(lifecycleOwner)
        buddyBeaconLiveData?.removeObservers(lifecycleOwner)

        // Re-showing the same snippet keeps its detail load running, though its observers were
        // just removed.
        if (nextVisibleSnippet == null || nextVisibleSnippet.id != ooiDetailedLiveData?.id) {
            ooiDetailedLiveData?.stop()
        }

        // Null unless the snippet is an OtherSnippet carrying BuddyBeaconSnippetData.
        val nextBuddyBeaconId = (nextVisibleSnippet as? OtherSnippet)
            ?.data
            .let { (it as? BuddyBeaconSnippetData)?.buddyBeacon }
            ?.id

        val nextBuddyId = (nextVisibleSnippet as? OtherSnippet)
            ?.data
            .let { (it as? BuddyBeaconSnippetData)?.buddyBeacon }
            ?.message
            ?.buddy
            ?.id

        // For a non-beacon snippet both next ids are null, so a running beacon source with
        // non-null ids always differs and is stopped.
        if (nextVisibleSnippet == null || buddyBeaconLiveData?.beaconId != nextBuddyBeaconId || buddyBeaconLiveData?.buddyId != nextBuddyId) {
            buddyBeaconLiveData?.stop()
        }
    }

}
