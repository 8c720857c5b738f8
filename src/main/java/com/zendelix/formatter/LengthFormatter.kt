/*
 * Formats lengths that are kept internally in meters, choosing the output unit from the current
 * LengthType and unit system. It also offers shortcuts for map scales, scaled distances, and
 * rain-pole values and units. Each unit-specific setter converts its input to meters and then
 * calls meters(), which restores the defaults. A call chain must therefore set the value first and
 * only then set lengthType, precision or outputFormat before calling format(). createValueUnitPair
 * turns the stored meters into the value and unit that the base class formats.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.units2.UnitConversions
import com.zendelix.format.Format
import com.zendelix.format.OutputFormat
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.localization.R
import com.zendelix.units.LengthType
import com.zendelix.units.UnitFormat
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

class LengthFormatter internal constructor(
    private val context: Context,
    private val locale: Locale,
    unitSystem: UnitSystem
) : UnitFormatter(context, locale, unitSystem) {

    /**
     * This is the canonical length; kilometers, miles, feet, millimeters and centimeters are all
     * converted to meters before they are kept here.
     */
    private var meters = 0.0
    private var lengthType = LengthType.SCALED_DISTANCE
    /**
     * It becomes NaN after each reset and is passed unchanged to unit.convert.
     */
    private var precision = 0.0

    internal fun outputFormat(format: OutputFormat): LengthFormatter {
        this.outputFormat = format
        return this
    }

    /**
     * The value must be set before the type, because meters() resets lengthType to
     * SCALED_DISTANCE.
     */
    fun formatMapScale(scaleValueInMeters: Double): String {
        return meters(scaleValueInMeters).lengthType(LengthType.LONG_DISTANCE).format()
    }

    fun fromMetersScaled(meters: Double): String {
        return this.meters(meters).lengthType(LengthType.SCALED_DISTANCE).format(Format.integer())
    }

    /**
     * Millimeters become meters and use the rainfall-depth type, and only the number is printed.
     * Imperial locales get one decimal digit and all others get an integer.
     */
    fun poleValue(millimeters: Int): String {
        return this.millimeters(millimeters.toDouble())
            .lengthType(LengthType.DEPTH_OF_RAINFALL).outputFormat(OutputFormat.VALUE_ONLY)
            .format(
                if (unitSystem.forLocale(locale) === UnitSystem.IMPERIAL) Format.oneDecimalDigit()
                else Format.integer()
            )
    }

    /**
     * Picks the imperial or metric pole unit string by locale.
     */
    fun poleUnit(): String {
        val resId = if (unitSystem.forLocale(locale) === UnitSystem.IMPERIAL) {
            R.string.pole_unit_imperial
        } else {
            R.string.pole_unit_metric
        }
        // Formatting with an empty value leaves only the unit label.
        val text = PlaceholderFormatter.from(context, resId).valueParam("").format()

        // Trimming removes the leading and trailing spaces and control characters that are left
        // around the empty value.
        return text.trim { it <= ' ' }
    }

    /**
     * All the other value setters end here, and the reset they trigger discards any earlier
     * lengthType or precision.
     */
    fun meters(valueInMeters: Double): LengthFormatter {
        this.meters = valueInMeters
        applyDefaultValues()
        return this
    }

    fun kilometers(valueInKilometers: Double): LengthFormatter {
        // For example, 1.5 km is stored as 1500 m.
        return meters(UnitConversions.length().kilometersToMeters(valueInKilometers))
    }

    fun miles(valueInMiles: Double): LengthFormatter {
        return meters(UnitConversions.length().milesToMeters(valueInMiles))
    }

    fun feet(valueInFeet: Double): LengthFormatter {
        return meters(UnitConversions.length().feetToMeters(valueInFeet))
    }

    internal fun millimeters(valueInMillimeters: Double): LengthFormatter {
        return meters(UnitConversions.length().millimetersToMeters(valueInMillimeters))
    }

    internal fun centimeters(valueInCentimeters: Double): LengthFormatter {
        return meters(UnitConversions.length().centimetersToMeters(valueInCentimeters))
    }

    fun lengthType(type: LengthType): LengthFormatter {
        this.lengthType = type
        return this
    }

    internal fun precision(value: Double): LengthFormatter {
        this.precision = value
        return this
    }

    fun fromMeters(meters: Int): String {
        return fromMeters(meters.toDouble())
    }

    fun fromMeters(meters: Double, precision: Double): String {
        return fromMeters(meters, OutputFormat.STANDARD, precision)
    }

    @JvmOverloads
    fun fromMeters(
        meters: Double,
        format: OutputFormat = OutputFormat.STANDARD,
        precision: Double = Double.NaN,
        rules: List<UnitFormat.Rule> = emptyList()
    ): String {
        // Order matters here: meters() sets precision back to NaN, so precision(...) must come
        // after it.
        return this.meters(meters).outputFormat(format).precision(precision).format(rules)
    }

    /**
     * The length type picks the unit for the unit system, the stored meters are converted into
     * that unit, and unit.convert builds the pair using the current precision.
     */
    override fun createValueUnitPair(): ValueUnitPair {
        val unit = lengthType.unitFor(unitSystem)
        var outputFormat = lengthType.defaultOutputFormat()
        val value = unit.valueFromMeters(meters)
        return unit.convert(outputFormat, value, precision)
    }

    /**
     * Extends the base reset so that each new value starts as a scaled distance with NaN
     * precision.
     */
    override fun applyDefaultValues() {
        super.applyDefaultValues()
        lengthType = LengthType.SCALED_DISTANCE
        precision = Double.NaN
    }
}
