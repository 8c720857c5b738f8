/*
 * Supplies a tour by wrapping detailed OOI live data for one id in a mediator that forwards only
 * Tour values. The pair is reused while the id matches; a different id stops the old pair and
 * builds a new one, so only one pair stays active, and onCleared stops whichever pair is current.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.livedata.OoiDetailedLiveData
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData

class ExtendedElevationProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var _tour: OoiDetailedLiveData? = null
    private var _data: OALiveData<Tour>? = null

    fun tour(id: String): LiveData<Tour> {
        val detailedLiveData = _tour
        val liveData = _data
        // Example: tour("a") twice returns one instance; tour("b") then stops the "a" pair first.
        if (detailedLiveData != null && detailedLiveData.id == id && liveData != null) {
            return liveData
        }

        liveData?.stop()
        detailedLiveData?.stop()

        val newOoiLiveData = OoiDetailedLiveData(getApplication(), id, OoiType.TOUR)

        val newLiveData = ReceiverMediatorLiveData<Tour>(getApplication<Application>())
        // Forwards the loaded OOI only if it is a tour
        newLiveData.addSource(newOoiLiveData) { value: OoiDetailed? ->
            newLiveData.value = value as? Tour
        }

        newLiveData.start()
        _tour = newOoiLiveData
        _data = newLiveData

        return newLiveData
    }

    override fun onCleared() {
        super.onCleared()
        _data?.stop()
        _tour?.stop()
    }
}
