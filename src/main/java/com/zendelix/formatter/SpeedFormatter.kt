/*
 * Formats speeds that are kept internally in kilometers per hour, converting them at format time
 * into the unit chosen by the speed type and unit system. Each value setter resets the defaults,
 * including speedType.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.units2.UnitConversions
import com.zendelix.units.SpeedType
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

class SpeedFormatter internal constructor(context: Context, locale: Locale, unitSystem: UnitSystem) :
    UnitFormatter(context, locale, unitSystem) {

    /**
     * This is the canonical speed; meters-per-second input is converted to this before it is
     * stored.
     */
    private var kilometersPerHour = 0.0
    private var speedType = SpeedType.STANDARD

    fun kilometersPerHour(valueInKilometersPerHour: Int): SpeedFormatter {
        return kilometersPerHour(valueInKilometersPerHour.toDouble())
    }

    fun kilometersPerHour(valueInKilometersPerHour: Double): SpeedFormatter {
        this.kilometersPerHour = valueInKilometersPerHour
        applyDefaultValues()
        return this
    }

    fun metersPerSecond(valueInMetersPerSecond: Double): SpeedFormatter {
        // For example, 10 m/s becomes 36 km/h before it is stored.
        val kmh = UnitConversions.speed().metersPerSecondToKilometersPerHour(valueInMetersPerSecond)
        return kilometersPerHour(kmh)
    }

    override fun createValueUnitPair(): ValueUnitPair {
        // The unit for the current speed type and system converts the stored km/h value into the
        // displayed value.
        return speedType.unitFor(unitSystem).convert(kilometersPerHour)
    }

    /**
     * Adds a reset of speedType to STANDARD on top of the base reset.
     */
    override fun applyDefaultValues() {
        super.applyDefaultValues()
        speedType = SpeedType.STANDARD
    }
}
