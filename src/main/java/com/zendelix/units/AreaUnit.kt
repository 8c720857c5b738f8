/*
 * Converts an area given in square kilometers into the unit of the chosen constant and pairs the
 * number with that constant's UnitFormat. convert calls valueFromSquareKilometers, which only
 * changes the value for SQUARE_MILE.
 */
package com.zendelix.units

import com.zendelix.units2.UnitConversions

@Suppress("EnumEntryName")
enum class AreaUnit(private val unitLocale: UnitFormat) {

    SQUARE_KILOMETER(UnitFormat.SQUARE_KILOMETER),
    SQUARE_MILE(UnitFormat.SQUARE_MILE);

    fun convert(squareKilometers: Double): ValueUnitPair {
        val value = valueFromSquareKilometers(squareKilometers)
        return ValueUnitPair(value, unitLocale)
    }

    private fun valueFromSquareKilometers(valueInSquareKilometers: Double): Double {
        var value = valueInSquareKilometers
        when (this) {
            // Input is already in square kilometers, so it is returned as is.
            SQUARE_KILOMETER -> Unit
            SQUARE_MILE -> value = UnitConversions.area().squareKilometersToSquareMiles(value)
        }
        return value
    }
}
