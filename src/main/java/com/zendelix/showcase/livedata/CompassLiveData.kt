/*
 * Publishes compass readings as LiveData, with one shared instance created through
 * SingletonHolder. The sensor listener is added in onActive and removed in onInactive, so readings
 * arrive only while the LiveData has active observers.
 */
package com.zendelix.showcase.livedata

import android.content.Context

import androidx.lifecycle.LiveData

import com.zendelix.framework.SingletonHolder
import com.zendelix.framework.sensors.CompassSensor
import com.zendelix.showcase.mapdata.CompassData

/**
 * LiveData that puts out the current compass data.
 */
class CompassLiveData private constructor(context: Context) : LiveData<CompassData>(), CompassSensor.CompassSensorEventListener {

    companion object : SingletonHolder<CompassLiveData, Context>(::CompassLiveData)

    private val compassSensor = CompassSensor.create(context)

    override fun onActive() {
        super.onActive()
        compassSensor.addListener(this)
    }

    override fun onInactive() {
        super.onInactive()
        compassSensor.removeListener(this)
    }

    override fun onCompassSensorChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
        // Each reading replaces the whole value, so observers always get all four fields together.
        value = CompassData(azimuth, pitch, roll, accuracy)
    }
}
