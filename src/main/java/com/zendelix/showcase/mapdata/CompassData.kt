package com.zendelix.showcase.mapdata

/**
 * One compass reading: the azimuth in degrees (the heading), pitch and roll, and the sensor
 * accuracy.
 */
class CompassData(azimuth: Int, val pitch: Float, val roll: Float, val accuracy: Int) {
    val heading: Float = azimuth.toFloat()
}
