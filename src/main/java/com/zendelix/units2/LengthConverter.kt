/*
 * Converts lengths through metres with the exact inch, foot and mile in metres. milesToFeet
 * multiplies by 5280 directly, which agrees with the metre path apart from rounding: 5280 × 0.3048
 * = 1609.344.
 */
package com.zendelix.units2

class LengthConverter {

    fun metersToMillimeters(meters: Double) = meters * 1000.0

    fun metersToCentimeters(meters: Double) = meters * 100.0

    fun metersToInches(meters: Double) = meters / METERS_PER_INCH

    fun metersToFeet(meters: Double) = meters / METERS_PER_FOOT

    fun millimetersToMeters(millimeters: Double) = millimeters / 1000.0

    fun centimetersToMeters(centimeters: Double) = centimeters / 100.0

    fun kilometersToMeters(kilometers: Double) = kilometers * 1000.0

    fun feetToMeters(feet: Double) = feet * METERS_PER_FOOT

    fun milesToMeters(miles: Double) = miles * METERS_PER_MILE

    fun milesToFeet(miles: Double) = miles * 5280.0

    private companion object {
        const val METERS_PER_INCH = 0.0254
        const val METERS_PER_FOOT = 0.3048
        const val METERS_PER_MILE = 1609.344
    }
}
