/*
 * Stores one area in square kilometres and turns it into a value-unit pair whose unit follows the
 * unit system handed to UnitFormatter. The setters return this so calls can be chained.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.units2.UnitConversions
import com.zendelix.units.AreaUnit
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

class AreaFormatter internal constructor(context: Context, locale: Locale, unitSystem: UnitSystem) :
    UnitFormatter(context, locale, unitSystem) {

    private var squareKilometers = 0.0

    fun squareMeters(valueInSquareMeters: Double) =
        squareKilometers(UnitConversions.area().squareMetersToSquareKilometers(valueInSquareMeters))

    fun squareKilometers(valueInSquareKilometers: Double): AreaFormatter {
        squareKilometers = valueInSquareKilometers
        // Runs after the new value is stored, so it applies to each area that is set.
        applyDefaultValues()
        return this
    }

    /**
     * METRIC gives square kilometres; every other unit system falls to square miles.
     */
    override fun createValueUnitPair(): ValueUnitPair = (if (unitSystem == UnitSystem.METRIC)
        AreaUnit.SQUARE_KILOMETER
    else
        AreaUnit.SQUARE_MILE).convert(squareKilometers)
}
