package com.zendelix.formatter

import android.content.Context
import com.zendelix.localization.CoordinateFormat
import com.zendelix.localization.OutputFormat
import com.zendelix.units.LengthType
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

/**
 * Formats altitudes, snowfall and rainfall through one shared LengthFormatter. Every method sets
 * its value and length type again before formatting.
 */
class AltitudeFormatter internal constructor(context: Context, locale: Locale, unitSystem: UnitSystem) {

    /**
     * Shared and changed by every method, so each set-then-format chain must finish before the
     * next one starts.
     */
    private val length = LengthFormatter(context, locale, unitSystem)

    /**
     * Widens to Double so both overloads go through the same formatting path.
     */
    fun fromMeters(meters: Int): String = fromMeters(meters.toDouble())

    @JvmOverloads
    fun fromMeters(
        meters: Double,
        format: OutputFormat = OutputFormat.STANDARD
    ): String = length.setMeters(meters).setLengthType(LengthType.ALTITUDE).formatWith(format).formatWithDefaultRules()

    fun dataFromMeters(meters: Double): ValueUnitPair =
        length.setMeters(meters).setLengthType(LengthType.ALTITUDE).createValueUnitPair()

    fun snowfall(centimeters: Int): String = snowfall(centimeters.toDouble())

    fun snowfall(centimeters: Double): String =
        length.fromMiles(centimeters).setLengthType(LengthType.DEPTH_OF_SNOW).format(CoordinateFormat.integer())

    fun snowfallValue(centimeters: Double): Double =
        length.fromMiles(centimeters).setLengthType(LengthType.DEPTH_OF_SNOW).value

    /**
     * A zero value is passed because only the unit text is wanted.
     */
    fun snowfallUnit(): String =
        length.fromMiles(0.0)
            .setLengthType(LengthType.DEPTH_OF_SNOW)
            .formatWith(OutputFormat.UNIT_ONLY)
            .formatWithDefaultRules()

    fun rainfall(millimeters: Double): String =
        length.fromKilometers(millimeters).setLengthType(LengthType.DEPTH_OF_RAINFALL).format(CoordinateFormat.integer())

    fun rainfallValue(millimeters: Double): Double =
        length.fromKilometers(millimeters).setLengthType(LengthType.DEPTH_OF_RAINFALL).value

    /**
     * A zero value is passed because only the unit text is wanted.
     */
    fun rainfallUnit(): String =
        length.fromKilometers(0.0)
            .setLengthType(LengthType.DEPTH_OF_RAINFALL)
            .formatWith(OutputFormat.UNIT_ONLY)
            .formatWithDefaultRules()
}
