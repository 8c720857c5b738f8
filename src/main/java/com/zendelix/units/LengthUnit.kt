/*
 * Converts lengths for display, optionally rounding to a precision and switching to a larger unit.
 * Each constant holds its own UnitFormat, a larger UnitFormat and a scaleFactor. The scaleFactor
 * is how many of its own units make one of the larger unit, for example 1000 millimeters per
 * meter. The public valueFromMeters is separate from convert, and convert expects a value already
 * in this constant's unit.
 */
package com.zendelix.units

import com.zendelix.units2.UnitConversions
import kotlin.math.absoluteValue
import kotlin.math.withSign

@Suppress("EnumEntryName")
enum class LengthUnit(
        private val scaleFactor: Double,
        private val originalUnitLocale: UnitFormat,
        private val scaledUnitLocale: UnitFormat) {

    MILLIMETER(1000.0, UnitFormat.MILLIMETER, UnitFormat.METER),
    CENTIMETER(100.0, UnitFormat.CENTIMETER, UnitFormat.METER),
    METER(1000.0, UnitFormat.METER, UnitFormat.KILOMETER),
    INCH(12.0, UnitFormat.INCH, UnitFormat.FOOT),
    FOOT(5280.0, UnitFormat.FOOT, UnitFormat.MILE);

    fun valueFromMeters(valueInMeters: Double): Double {
        var value = valueInMeters
        when (this) {
            MILLIMETER -> value = UnitConversions.length().metersToMillimeters(value)
            CENTIMETER -> value = UnitConversions.length().metersToCentimeters(value)
            METER -> Unit
            INCH -> value = UnitConversions.length().metersToInches(value)
            FOOT -> value = UnitConversions.length().metersToFeet(value)
        }
        return value
    }

    @JvmOverloads
    fun convert(scaleMode: ScaleMode, value: Double, precision: Double = Double.NaN): ValueUnitPair {
        // A NaN value becomes 0.0, so the result always carries a number.
        var clean = if (value.isNaN()) 0.0 else value
        var absoluteValue = clean.absoluteValue
        if (!precision.isNaN()) {
            // Round the absolute value to the nearest multiple of precision, keeping the sign
            val d = absoluteValue % precision
            absoluteValue = if (d >= precision / 2) {
                absoluteValue + (precision - d)
            } else {
                absoluteValue - d
            }
            clean = absoluteValue.withSign(clean)
        }
        // The decision uses the rounded absolute value, so negative lengths scale the same way as
        // positive ones.
        return if (scaleDown(scaleMode, absoluteValue)) {
            // Example: METER with 2500 gives 2.5 KILOMETER.
            ValueUnitPair(clean / scaleFactor, scaledUnitLocale).withScaled(true)
        } else {
            ValueUnitPair(clean, originalUnitLocale).withScaled(false)
        }
    }

    private fun scaleDown(mode: ScaleMode, value: Double): Boolean {
        return when (mode) {
            ScaleMode.ALWAYS_SCALE_DOWN -> true
            ScaleMode.NEVER_SCALE_DOWN -> false
            ScaleMode.SCALE_DOWN_WHEN_NECESSARY -> if (this == FOOT) {
                // FOOT compares against the foot count of one mile from UnitConversions, but the
                // division above still uses the scaleFactor of 5280.
                value >= UnitConversions.length().milesToFeet(1.0)
            } else {
                // Example: CENTIMETER scales once the value reaches 100, which gives 1.0 METER.
                value >= scaleFactor
            }
        }
    }
}
