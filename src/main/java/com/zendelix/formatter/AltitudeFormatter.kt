/*
 * Turns metric lengths into display strings and numbers for altitude, snowfall and rainfall by
 * passing every call to one LengthFormatter built from the same context, locale and unit system.
 * Each method runs its own chain on that shared instance: first the input value, then a LengthType
 * for the kind of length, then a format, a value or a value-unit pair.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.format.Format
import com.zendelix.format.OutputFormat
import com.zendelix.units.LengthType
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

class AltitudeFormatter internal constructor(context: Context, locale: Locale, unitSystem: UnitSystem) {

    private val length = LengthFormatter(context, locale, unitSystem)

    /**
     * Widens the Int to Double so both overloads share one formatting path.
     */
    fun fromMeters(meters: Int): String = fromMeters(meters.toDouble())

    /**
     * JvmOverloads gives Java callers a one-argument form that uses OutputFormat.STANDARD.
     */
    @JvmOverloads
    fun fromMeters(
        meters: Double,
        format: OutputFormat = OutputFormat.STANDARD
    ): String = length.meters(meters).lengthType(LengthType.ALTITUDE).outputFormat(format).format()

    fun dataFromMeters(meters: Double): ValueUnitPair =
        length.meters(meters).lengthType(LengthType.ALTITUDE).createValueUnitPair()

    fun snowfall(centimeters: Int): String = snowfall(centimeters.toDouble())

    /**
     * Snowfall and rainfall text is formatted with Format.integer(), while altitude text goes
     * through an OutputFormat instead.
     */
    fun snowfall(centimeters: Double): String =
        length.centimeters(centimeters).lengthType(LengthType.DEPTH_OF_SNOW).format(Format.integer())

    fun snowfallValue(centimeters: Double): Double =
        length.centimeters(centimeters).lengthType(LengthType.DEPTH_OF_SNOW).value()

    /**
     * Uses the same DEPTH_OF_SNOW type as snowfall and snowfallValue, so the unit comes from the
     * same length type as their output.
     */
    fun snowfallUnit(): String =
        length.centimeters(0.0)
            .lengthType(LengthType.DEPTH_OF_SNOW)
            .outputFormat(OutputFormat.UNIT_ONLY)
            .format()

    fun rainfall(millimeters: Double): String =
        length.millimeters(millimeters).lengthType(LengthType.DEPTH_OF_RAINFALL).format(Format.integer())

    fun rainfallValue(millimeters: Double): Double =
        length.millimeters(millimeters).lengthType(LengthType.DEPTH_OF_RAINFALL).value()

    fun rainfallUnit(): String =
        length.millimeters(0.0)
            .lengthType(LengthType.DEPTH_OF_RAINFALL)
            .outputFormat(OutputFormat.UNIT_ONLY)
            .format()
}
