/*
 * Shares one app-wide location LiveData, built on the application context, that requests
 * high-accuracy fixes about once a second.
 */
package com.zendelix.location

import android.content.Context
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.framework.SingletonHolder

/**
 * A live data object that provides a live location on a fixed interval.
 */
class FastLocationLiveData private constructor(context: Context) : BaseLocationLiveData(context.applicationContext) {

    companion object : SingletonHolder<FastLocationLiveData, Context>(::FastLocationLiveData)

    override val locationRequest: LocationEngineRequest
        get() {
            // Intervals are in milliseconds: 1000 ms target, accepting updates as often as every
            // 500 ms.
            return LocationEngineRequest.Builder(1_000)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(500)
                .build()
        }

}
