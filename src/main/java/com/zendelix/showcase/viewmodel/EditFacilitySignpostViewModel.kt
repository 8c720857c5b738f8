/*
 * Lazily loads four platform-data lists (poles, mountings, footings, reachabilities), each kept in
 * its own nullable OALiveData field. Every getter follows the same path: it returns the stored
 * instance if there is one. Otherwise it builds an anonymous OALiveData whose forceRefresh asks
 * oa.platformData() for that list asynchronously and writes the result into value, then starts it,
 * stores it and returns it. reset stops and drops all four, so the next getter call builds and
 * starts a fresh instance. onCleared only stops them.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.api.livedata.OALiveData

/**
 * A [AndroidViewModel] to load and own platform-data live data for editing facility signposts.
 */
class EditFacilitySignpostViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until getPoles first runs; from then on the same instance is handed out until reset
     * sets it back to null. The other three fields follow the same rule with their own getters.
     */
    private var poles: OALiveData<List<PlatformDataObject>>? = null

    private var mountings: OALiveData<List<PlatformDataObject>>? = null

    private var footings: OALiveData<List<PlatformDataObject>>? = null

    private var reachabilities: OALiveData<List<PlatformDataObject>>? = null

    /**
     * Return a [LiveData] that returns a list of supported poles.
     */
    fun getPoles(): LiveData<List<PlatformDataObject>> {
        // No key or argument is compared, so once created, every caller shares this one instance,
        // whatever its current value.
        if (poles != null) {
            return poles!!
        }

        val liveData = object : OALiveData<List<PlatformDataObject>>(getApplication()) {
            override fun forceRefresh() {
                // The result is assigned to value unchanged, so a null result reaches observers as
                // null rather than being skipped.
                oa.platformData().loadPoles().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(result: List<PlatformDataObject>?) {
                        value = result
                    }
                })
            }
        }

        // The instance is started before it is stored and returned, so the caller always gets one
        // that is already started.
        liveData.start()
        poles = liveData
        return liveData
    }

    /**
     * Return a [LiveData] that returns a list of supported mountings.
     */
    fun getMountings(): LiveData<List<PlatformDataObject>> {
        if (mountings != null) {
            return mountings!!
        }

        val liveData = object : OALiveData<List<PlatformDataObject>>(getApplication()) {
            override fun forceRefresh() {
                oa.platformData().loadMountings().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(result: List<PlatformDataObject>?) {
                        value = result
                    }
                })
            }
        }

        liveData.start()
        mountings = liveData
        return liveData
    }

    /**
     * Return a [LiveData] that returns a list of supported footings.
     */
    fun getFootings(): LiveData<List<PlatformDataObject>> {
        if (footings != null) {
            return footings!!
        }

        val liveData = object : OALiveData<List<PlatformDataObject>>(getApplication()) {
            override fun forceRefresh() {
                oa.platformData().loadFootings().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(result: List<PlatformDataObject>?) {
                        value = result
                    }
                })
            }
        }

        liveData.start()
        footings = liveData
        return liveData
    }

    /**
     * Return a [LiveData] that returns a list of supported reachabilities.
     */
    fun getReachabilities(): LiveData<List<PlatformDataObject>> {
        if (reachabilities != null) {
            return reachabilities!!
        }

        val liveData = object : OALiveData<List<PlatformDataObject>>(getApplication()) {
            override fun forceRefresh() {
                oa.platformData().loadReachabilities().async(object : ResultListener<List<PlatformDataObject>> {
                    override fun onResult(result: List<PlatformDataObject>?) {
                        value = result
                    }
                })
            }
        }

        liveData.start()
        reachabilities = liveData
        return liveData
    }

    /**
     * Reset all [LiveData]s in this ViewModel.
     */
    fun reset() {
        // Each instance is stopped before its reference is dropped. After the nulling, the next
        // getPoles, getMountings, getFootings or getReachabilities call builds and starts a new
        // instance instead of returning the old one.
        poles?.stop()
        mountings?.stop()
        footings?.stop()
        reachabilities?.stop()
        poles = null
        mountings = null
        footings = null
        reachabilities = null
    }

    /**
     * Unlike reset, the fields are not nulled here, because a cleared ViewModel is not used again.
     */
    override fun onCleared() {
        super.onCleared()

        poles?.stop()
        mountings?.stop()
        footings?.stop()
        reachabilities?.stop()
    }
}
