package com.zendelix.skyline

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * Whether the device has what Skyline's camera view needs: a camera, an accelerometer, a
 * magnetometer (compass) and a gyroscope.
 */
object VECompatibilityCheck {

    private val SENSORS = listOf(
        Sensor.TYPE_ACCELEROMETER to "Accelerometer",
        Sensor.TYPE_MAGNETIC_FIELD to "Compass",
        Sensor.TYPE_GYROSCOPE to "Gyroscope",
    )

    @JvmStatic
    fun isVirtualEyeSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && missingSensors(context).isEmpty()

    /**
     * The description followed by the missing parts, one per line.
     */
    @JvmStatic
    fun getMissingSensorsMessage(context: Context, description: String): String {
        val missing = missingSensors(context).toMutableList()
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) missing.add(0, "Camera")
        return (listOf(description) + missing.map { "• $it" }).joinToString("\n")
    }

    private fun missingSensors(context: Context): List<String> {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        return SENSORS.filter { (type, _) -> sensorManager?.getDefaultSensor(type) == null }.map { it.second }
    }
}
