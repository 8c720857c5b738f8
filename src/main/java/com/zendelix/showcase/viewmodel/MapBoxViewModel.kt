/*
 * Lazily fetches, caches and exposes shared map LiveData instances for a map screen. On the first
 * call each accessor obtains the app-wide instance through getInstance and starts it, except the
 * compass, which is not started. Later calls return the cached instance. offlineMapDefinitions and
 * the reload methods act only on instances that already exist, so they do nothing until the
 * matching accessor has been called. onCleared stops the two instances this class starts.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.showcase.mapdata.CompassData
import com.zendelix.showcase.mapdata.OfflineMapsData
import com.zendelix.showcase.livedata.CompassLiveData
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.map.content.MapContent
import com.zendelix.showcase.map.style.UserMaps

class MapBoxViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until mapContent() is first called.
     */
    private var mapContent: MapContentLiveData? = null

    private var mUserMaps: UserMapsLiveData? = null

    /**
     * Never started or stopped by this class.
     */
    private var compass: CompassLiveData? = null


    /**
     * Null-safe calls skip instances that were never requested.
     */
    override fun onCleared() {
        super.onCleared()

        mapContent?.stop()
        mUserMaps?.stop()
    }

    /**
     * Starts the instance only when first creating it; later calls return the cached one without
     * restarting it.
     */
    fun mapContent(): LiveData<MapContent> {
        if
            (mapContent != null) {
        } else {
            mapContent = MapContentLiveData.getInstance(getApplication<Application>()).also {
                it.start()
            }
        }

        return mapContent!!
    }

    fun userMaps(): LiveData<UserMaps> {
        if
            (mUserMaps != null) {
        } else {
            mUserMaps = UserMapsLiveData.getInstance(
                getApplication<Application>()
            ).also {
                it.start()
            }
        }

        return mUserMaps!!
    }

    fun compass(): LiveData<CompassData> {
        if
            (compass != null) {
        } else {
            // Unlike the other accessors, this one does not start the instance.
            compass = CompassLiveData.getInstance(getApplication<Application>())
        }

        return compass!!
    }

    /**
     * Returns an empty list until mapContent() has been called.
     */
    fun offlineMapDefinitions(): List<OfflineMapsData.Definition> = mapContent?.offlineMapDefinitions
        ?: emptyList()

    fun reloadMapContent() {
        // Does nothing before mapContent() has been called.
        mapContent?.forceRefresh()
    }

    fun reloadMapLayerSummary() {
        // Does nothing before userMaps() has been called.
        mUserMaps?.forceRefresh()
    }
}
