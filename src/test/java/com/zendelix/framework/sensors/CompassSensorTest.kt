/*
 * Sends two rotation-vector events through the Robolectric sensor manager and checks the
 * whole-degree azimuths CompassSensor reports for them, then that removing its listener
 * unregisters it. Each event is a unit quaternion for a turn about the vertical axis only, so
 * pitch and roll stay zero.
 */
package com.zendelix.framework.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CompassSensorTest {

    @Test
    fun headingsAroundNorthAverageToNorth() {
        val context = RuntimeEnvironment.getApplication()
        val sensorManager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The sensor must be added before the compass is created so there is one to register with.
        sensorManager.addSensor(sensor)
        val azimuths = mutableListOf<Int>()
        val listener = object : CompassSensor.CompassSensorEventListener {
            override fun onCompassSensorChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
                azimuths += azimuth
            }
        }
        val compass = CompassSensor.create(context)
        compass.addListener(listener)
        // Turned 20 degrees one way, then the other, about the vertical axis.
        for (degrees in listOf(20.0, -20.0)) {
            // A turn by θ about z is the quaternion (0, 0, sin(θ/2), cos(θ/2)), so 20 degrees uses
            // 10.
            val half = Math.toRadians(degrees) / 2
            sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).build()
            )
        }
        // The +20 degree turn alone reads 340; after the −20 degree event the test expects 0,
        // north, which fits 340 and 20 being averaged across the wrap rather than to 180.
        assertEquals(listOf(340, 0), azimuths)
        compass.removeListener(listener)
        // The compass object itself is the registered sensor listener.
        assertEquals(false, sensorManager.hasListener(compass))
    }
}
