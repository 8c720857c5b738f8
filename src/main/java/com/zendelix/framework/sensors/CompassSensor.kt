package com.zendelix.framework.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The device's heading from the rotation vector sensor. The azimuth is smoothed over the last
 * readings through its sine and cosine, so values around north (359 and 1) average to north.
 * The sensor runs only while listeners are registered.
 */
class CompassSensor private constructor(private val sensorManager: SensorManager?) : SensorEventListener {

    interface CompassSensorEventListener {
        /** Azimuth in degrees from north (0..359), pitch and roll in degrees, the sensor accuracy. */
        fun onCompassSensorChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int)
    }

    private val listeners = mutableSetOf<CompassSensorEventListener>()
    private val sineFilter = MovingAverageFilter(WINDOW_SIZE)
    private val cosineFilter = MovingAverageFilter(WINDOW_SIZE)
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    fun addListener(listener: CompassSensorEventListener) {
        if (listeners.add(listener) && listeners.size == 1) {
            sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    fun removeListener(listener: CompassSensorEventListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager?.unregisterListener(this)
            sineFilter.reset()
            cosineFilter.reset()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        val sine = sineFilter.smooth(sin(orientation[0]))
        val cosine = cosineFilter.smooth(cos(orientation[0]))
        val azimuth = (Math.toDegrees(atan2(sine, cosine).toDouble()).roundToInt() + 360) % 360
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
        listeners.toList().forEach { it.onCompassSensorChanged(azimuth, pitch, roll, event.accuracy) }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    companion object {
        private const val WINDOW_SIZE = 10

        @JvmStatic
        fun create(context: Context) = CompassSensor(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?)
    }
}
