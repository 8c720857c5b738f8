/*
 * Exposes the locations gathered by a RouteCourseManager to the map fragment as an external
 * location source. It wraps them in a DataCollectorLocationLiveData and reports itself active
 * while that live data has started.
 */
package com.zendelix.showcase.trackrecorder

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.navigation.DataCollectorLocationLiveData
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.map.MapBoxFragment

class TrackRecorderExternalLocationSource(routeCourseManager: RouteCourseManager) : MapBoxFragment.ExternalLocationSource {

    private val locationLiveData = DataCollectorLocationLiveData(routeCourseManager)

    override fun getLiveData(): LiveData<Location>? = locationLiveData

    override fun isActive(): Boolean = locationLiveData.isStarted
}
