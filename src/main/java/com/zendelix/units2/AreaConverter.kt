/*
 * Area conversions: square metres to square kilometres, and square kilometres to square miles.
 */
package com.zendelix.units2

class AreaConverter {

    fun squareMetersToSquareKilometers(squareMeters: Double) = squareMeters / 1_000_000.0

    fun squareKilometersToSquareMiles(squareKilometers: Double) = squareKilometers / 2.589988110336
}
