/*
 * Relays compass data pushed in through provideData to the Mapbox CompassListeners registered on
 * this engine, and keeps the latest data for the heading and accuracy getters. Heading and
 * accuracy are compared with the previous data separately, so a listener is told only about the
 * value that changed.
 */
package com.zendelix.showcase.map

import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener
import com.zendelix.showcase.mapdata.CompassData

/**
 * Custom engine to provide compass data.
 */
class OACompassEngine : CompassEngine {
    private var compassData: CompassData? = null
    private val compassListeners = ArrayList<CompassListener>()

    override fun addCompassListener(compassListener: CompassListener) {
        // Repeated registration is ignored, so a listener gets one callback per change.
        if (!compassListeners.contains(compassListener)) {
            compassListeners.add(compassListener)
        }
    }

    override fun removeCompassListener(compassListener: CompassListener) {
        compassListeners.remove(compassListener)
    }

    /**
     * Reports 0 until provideData has been called once.
     */
    override fun getLastHeading(): Float = compassData?.heading?.toFloat() ?: 0f

    override fun getLastAccuracySensorStatus(): Int = compassData?.accuracy ?: 0

    /**
     * Provide new compass data.
     *
     * @param compassData The data.
     */
    fun provideData(compassData: CompassData) {
        // On the first call the previous data is null, so both flags are true; e.g. heading 90
        // followed by heading 90 with accuracy changing from 2 to 3 fires only
        // onCompassAccuracyChange.
        val headingChanged = compassData.heading != this.compassData?.heading
        val accuracyChanged = compassData.accuracy != this.compassData?.accuracy
        // Stored before notifying, so a listener that calls getLastHeading sees the new value.
        this.compassData = compassData

        if (headingChanged) {
            compassListeners.forEach {
                it.onCompassChanged(compassData.heading.toFloat())
            }
        }

        if (accuracyChanged) {
            compassListeners.forEach {
                it.onCompassAccuracyChange(compassData.accuracy)
            }
        }
    }
}
