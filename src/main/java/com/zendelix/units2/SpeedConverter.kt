package com.zendelix.units2

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Every conversion but metersPerSecondToKilometersPerHour takes kilometers per hour.
 */
class SpeedConverter {

    fun metersPerSecondToKilometersPerHour(metersPerSecond: Double) = metersPerSecond * 3.6

    fun milesPerHour(kilometersPerHour: Double) = kilometersPerHour / KILOMETERS_PER_MILE

    fun kilometersPerMinute(kilometersPerHour: Double) = kilometersPerHour / 60.0

    fun milesPerMinute(kilometersPerHour: Double) = milesPerHour(kilometersPerHour) / 60.0

    /** Standing still gives 0 rather than an infinite pace. */
    fun minutesPerKilometer(kilometersPerHour: Double) = if (kilometersPerHour == 0.0) 0.0 else 60.0 / kilometersPerHour

    fun minutesPerMile(kilometersPerHour: Double) = minutesPerKilometer(milesPerHour(kilometersPerHour))

    /** Wind force from the Beaufort formula v = 0.836 B^(3/2) m/s, capped at 12. */
    fun beaufort(kilometersPerHour: Double): Double {
        val metersPerSecond = kilometersPerHour / 3.6
        return minOf(12, (metersPerSecond / 0.836).pow(2.0 / 3.0).roundToInt()).toDouble()
    }

    private companion object {
        const val KILOMETERS_PER_MILE = 1.609344
    }
}
