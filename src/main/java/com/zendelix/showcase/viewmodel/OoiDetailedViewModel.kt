/*
 * Holds two lazily built live data objects for an ooi's detail view: the detailed record and its
 * availability list. Each is created and started on its first load call, then returned unchanged
 * on later calls whatever arguments are passed, so both stay bound to the first id given.
 * tryRefresh and tryReload forward to whichever objects exist, and onCleared stops both.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.livedata.OoiDetailedLiveData

class OoiDetailedViewModel(application: Application) : AndroidViewModel(application) {
    private var detailedData: OoiDetailedLiveData? = null
    private var availabilityData: OALiveData<List<Availability>>? = null

    fun loadDetailed(id: String, type: OoiType?, shareToken: String?): LiveData<OoiDetailed> {
        detailedData?.let { return it }

        val detailed = OoiDetailedLiveData(getApplication<Application>(), id, type, shareToken)
        detailed.start()
        detailedData = detailed

        return detailed
    }

    fun loadAvailability(id: String, type: OoiType?): LiveData<List<Availability>> {
        availabilityData?.let { return it }

        val availability = object : OALiveData<List<Availability>>(getApplication<Application>()) {
            override fun forceRefresh() {
                // The request uses the id and type from the first call; its result, null included,
                // replaces the current value.
                oa.contents().availability().loadAvailabilities(id, type)
                    .async(object : ResultListener<List<Availability>> {
                        override fun onResult(result: List<Availability>?) {
                            value = result
                        }
                    })
            }
        }

        availability.start()
        availabilityData = availability
        return availability
    }

    override fun onCleared() {
        super.onCleared()
        detailedData?.stop()
        availabilityData?.stop()
    }

    /**
     * Live data not yet created is skipped by the safe calls, so calling this before loading does
     * nothing.
     */
    fun tryRefresh() {
        detailedData?.forceRefresh()
        availabilityData?.forceRefresh()
    }

    /**
     * Same forwarding as tryRefresh, but calls forceLoad on each existing live data instead.
     */
    fun tryReload() {
        detailedData?.forceLoad()

        availabilityData?.forceLoad()
    }
}
