/*
 * Provides waypoint icons as lazily created, cached live data whose forceRefresh loads icons from
 * platform data asynchronously and sets them as its value. The first call to waypointIcons builds
 * and starts it, and later calls return that same instance.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.showcase.api.livedata.OALiveData

class EditWaypointBottomSheetViewModel(application: Application) : AndroidViewModel(application) {

    private var waypointIcons: OALiveData<List<WaypointIcon>>? = null

    /**
     * Returns the cached instance when one exists, so every caller observes one shared load.
     */
    fun waypointIcons(): LiveData<List<WaypointIcon>> {
        waypointIcons?.run {
            return this
        }

        val newLiveData = object : OALiveData<List<WaypointIcon>>(getApplication<Application>(), null) {

            override fun forceRefresh() {
                oa.platformData().loadWaypointIcons().async(object : ResultListener<List<WaypointIcon>?> {
                    override fun onResult(waypointIcons: List<WaypointIcon>?) {
                        postIcons(waypointIcons)
                    }

                    private fun postIcons(waypointIcons: List<WaypointIcon>?) {
                        value = waypointIcons
                    }
                })
            }
        }
        waypointIcons = newLiveData
        newLiveData.start()
        return newLiveData
    }


    override fun onCleared() {
        super.onCleared()
        waypointIcons?.stop()
    }

    fun tryReload() {
        // Does nothing until waypointIcons has been called at least once.
        waypointIcons?.forceRefresh()
    }
}
