/*
 * Converts a speed given in kilometers per hour into the unit of the chosen constant and returns
 * it paired with that constant's UnitFormat. Unlike LengthUnit, there is no rounding or scaling
 * here. The converted number goes straight into the pair.
 */
package com.zendelix.units

import com.zendelix.units2.UnitConversions

@Suppress("EnumEntryName")
enum class SpeedUnit(private val unitLocale: UnitFormat) {

    KILOMETERS_PER_HOUR(UnitFormat.KILOMETERS_PER_HOUR),
    MILES_PER_HOUR(UnitFormat.MILES_PER_HOUR),
    MINUTES_PER_KILOMETER(UnitFormat.MINUTES_PER_KILOMETER),
    MINUTES_PER_MILE(UnitFormat.MINUTES_PER_MILE),
    KILOMETERS_PER_MINUTE(UnitFormat.KILOMETERS_PER_MINUTE),
    MILES_PER_MINUTE(UnitFormat.MILES_PER_MINUTE),
    BEAUFORT(UnitFormat.BEAUFORT);

    fun convert(kilometersPerHour: Double): ValueUnitPair {
        val value = valueFromKilometersPerHour(kilometersPerHour)
        return ValueUnitPair(value, unitLocale)
    }

    /**
     * Only KILOMETERS_PER_HOUR keeps the input unchanged. Every other constant, including the pace
     * units and BEAUFORT, hands the value to its own UnitConversions speed helper. This method
     * does not check the value for zero, negative or NaN input before it calls those helpers.
     */
    private fun valueFromKilometersPerHour(kilometersPerHour: Double): Double {
        var value = kilometersPerHour
        when (this) {
            KILOMETERS_PER_HOUR -> Unit
            MILES_PER_HOUR -> value = UnitConversions.speed().milesPerHour(value)
            MINUTES_PER_KILOMETER -> value = UnitConversions.speed().minutesPerKilometer(value)
            KILOMETERS_PER_MINUTE -> value = UnitConversions.speed().kilometersPerMinute(value)
            MINUTES_PER_MILE -> value = UnitConversions.speed().minutesPerMile(value)
            MILES_PER_MINUTE -> value = UnitConversions.speed().milesPerMinute(value)
            BEAUFORT -> value = UnitConversions.speed().beaufort(value)
        }
        return value
    }
}
