/*
 * Converts a temperature given in degrees Celsius into the unit of the chosen constant and pairs
 * the number with that constant's UnitFormat.
 */
package com.zendelix.units

import com.zendelix.units2.UnitConversions

enum class TemperatureUnit(private val unitLocale: UnitFormat) {

    DEGREE_CELSIUS(UnitFormat.DEGREE_CELSIUS),
    DEGREE_FAHRENHEIT(UnitFormat.DEGREE_FAHRENHEIT);

    fun convert(degreeCelsius: Double): ValueUnitPair {
        val value = valueFromDegreeCelsius(degreeCelsius)
        return ValueUnitPair(value, unitLocale)
    }

    private fun valueFromDegreeCelsius(valueInDegreeCelsius: Double): Double {
        var value = valueInDegreeCelsius
        when (this) {
            // Input is already Celsius. Only Fahrenheit is passed to the UnitConversions
            // temperature helper.
            DEGREE_CELSIUS -> Unit
            DEGREE_FAHRENHEIT -> value = UnitConversions.temperature().celsiusToFahrenheit(value)
        }
        return value
    }
}
