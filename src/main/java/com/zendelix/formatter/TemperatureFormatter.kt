/*
 * Formats a temperature stored in degrees Celsius, showing it as Celsius when the resolved unit
 * system is metric and as Fahrenheit otherwise. Callers set the value through either degreeCelsius
 * overload, then call a base-class format method or formatDegreesWithoutUnit.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.localization.R
import com.zendelix.units.TemperatureUnit
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

class TemperatureFormatter internal constructor(
    private val context: Context,
    locale: Locale,
    unitSystem: UnitSystem
) : UnitFormatter(context, locale, unitSystem) {
    /**
     * Always held in Celsius; conversion happens only when a pair is built.
     */
    private var degreeCelsius = 0.0

    fun degreeCelsius(value: Int): TemperatureFormatter {
        return this.degreeCelsius(value.toDouble())
    }

    fun degreeCelsius(value: Double): TemperatureFormatter {
        this.degreeCelsius = value
        // Resets the output format to the defaults, so each newly set value starts from them.
        this.applyDefaultValues()
        return this
    }

    override fun createValueUnitPair(): ValueUnitPair {
        val unit: TemperatureUnit = when (this.unitSystem) {
            UnitSystem.METRIC -> TemperatureUnit.DEGREE_CELSIUS
            else -> TemperatureUnit.DEGREE_FAHRENHEIT
        }

        // The enum converts and tags the Celsius value, so the stored field is never changed.
        return unit.convert(this.degreeCelsius)
    }

    /**
     * Puts the value-only text into the temperature_degrees string's value placeholder.
     */
    fun formatDegreesWithoutUnit(): String {
        return PlaceholderFormatter.from(
            context,
            R.string.temperature_degrees
        )
            .valueParam(this.formatWithoutUnit())
            .format()
    }
}
