/*
 * Turns a number into localized text for a measurement unit. Each constant pairs a MeasurementUnit
 * with a default Format that sets the unit's precision. The public methods differ only in whether
 * they use that default format and whether they pass rules. All of them end in
 * formatWithValueFormatAndRules, which picks the output layout from the OutputFormat. Rules only
 * reach the accessibility label branch.
 */
package com.zendelix.units

import android.content.Context
import com.zendelix.format.Format
import com.zendelix.format.OutputFormat
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.resources.R
import java.util.Locale

/**
 * The default precision is chosen per constant. For example, METER formats as an integer,
 * KILOMETER with one decimal digit and SQUARE_KILOMETER with two.
 */
enum class UnitFormat(private val unit: MeasurementUnit, private val valueFormat: Format) {
    MILLIMETER(MeasurementUnit.MILLIMETER, Format.oneDecimalDigit()),
    CENTIMETER(MeasurementUnit.CENTIMETER, Format.oneDecimalDigit()),
    METER(MeasurementUnit.METER, Format.integer()),
    KILOMETER(MeasurementUnit.KILOMETER, Format.oneDecimalDigit()),
    SQUARE_KILOMETER(MeasurementUnit.SQUARE_KILOMETER, Format.twoDecimalDigits()),
    KILOMETERS_PER_HOUR(MeasurementUnit.KILOMETERS_PER_HOUR, Format.oneDecimalDigit()),
    MINUTES_PER_KILOMETER(MeasurementUnit.MINUTES_PER_KILOMETER, Format.minutes()),
    METERS_PER_MINUTE(MeasurementUnit.METERS_PER_MINUTE, Format.integer()),
    KILOMETERS_PER_MINUTE(MeasurementUnit.KILOMETERS_PER_MINUTE, Format.twoDecimalDigits()),
    INCH(MeasurementUnit.INCH, Format.twoDecimalDigits()),
    FOOT(MeasurementUnit.FOOT, Format.integer()),
    MILE(MeasurementUnit.MILE, Format.oneDecimalDigit()),
    SQUARE_MILE(MeasurementUnit.SQUARE_MILE, Format.twoDecimalDigits()),
    MILES_PER_HOUR(MeasurementUnit.MILES_PER_HOUR, Format.oneDecimalDigit()),
    MINUTES_PER_MILE(MeasurementUnit.MINUTES_PER_MILE, Format.minutes()),
    FEET_PER_MINUTE(MeasurementUnit.FEET_PER_MINUTE, Format.integer()),
    MILES_PER_MINUTE(MeasurementUnit.MILES_PER_MINUTE, Format.twoDecimalDigits()),
    BEAUFORT(MeasurementUnit.BEAUFORT, Format.integer()),
    DEGREE_CELSIUS(MeasurementUnit.DEGREE_CELSIUS, Format.integer()),
    DEGREE_FAHRENHEIT(MeasurementUnit.DEGREE_FAHRENHEIT, Format.integer()),
    DEGREES(MeasurementUnit.DEGREES, Format.integer()),
    PERCENT(MeasurementUnit.PERCENT, Format.integer());

    /**
     * These are optional adjustments that are passed through unchanged to the unit's accessibility
     * text.
     */
    enum class Rule {
        /**
         * Uses the inflected German form of distance units in accessibility labels.
         */
        FLEXED_FORM_FOR_DISTANCES_IN_GERMAN
    }

    /**
     * Uses the constant's own default format and an empty rule list.
     */
    fun format(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        number: Double,
    ): String {
        return formatWithValueFormat(
            context = context,
            locale = locale,
            outputFormat = outputFormat,
            valueFormat = valueFormat,
            number = number
        )
    }

    /**
     * Uses the constant's default format. The rules only change the result when outputFormat is
     * ACCESSIBILITY_LABEL.
     */
    fun formatWithRules(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        number: Double,
        rules: List<Rule>,
    ): String {
        return formatWithValueFormatAndRules(
            context = context,
            locale = locale,
            outputFormat = outputFormat,
            valueFormat = valueFormat,
            number = number,
            rules = rules
        )
    }

    /**
     * The valueFormat parameter shadows the constructor property, so a caller can override the
     * default precision here, for example showing METER with decimals.
     */
    fun formatWithValueFormat(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        valueFormat: Format,
        number: Double,
    ): String {
        return formatWithValueFormatAndRules(
            context = context,
            locale = locale,
            outputFormat = outputFormat,
            valueFormat = valueFormat,
            number = number,
            rules = listOf()
        )
    }

    /**
     * This is where all the public methods end up. The number is only read in the branches that
     * show a value, and rules only in the accessibility branch.
     */
    fun formatWithValueFormatAndRules(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        valueFormat: Format,
        number: Double,
        rules: List<Rule>,
    ): String {
        return when (outputFormat) {
            OutputFormat.VALUE_ONLY -> {
                formatValue(locale, valueFormat, number)
            }
            OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT -> {
                // The placeholder text from resources goes through the unit's localization where
                // the formatted number would otherwise stand.
                val replacementValue = PlaceholderFormatter.from(context, R.string.no_value_hyphen).format()
                localizeUnit(context, replacementValue)
            }
            OutputFormat.UNIT_ONLY -> {
                // Localizes the unit around an empty value, then strips leading and trailing
                // characters whose code is at or below a space, including control characters.
                localizeUnit(context, "").trim { it <= ' ' }
            }
            OutputFormat.ACCESSIBILITY_LABEL -> {
                // The unit receives both the raw number and its formatted text.
                getAccessibilityString(
                    context = context,
                    number = number,
                    formattedNumber = formatValue(locale, valueFormat, number),
                    rules = rules
                )
            }
            else -> {
                // Any OutputFormat not matched above gets the formatted number together with its
                // localized unit.
                localizeUnit(context, formatValue(locale, valueFormat, number))
            }
        }
    }

    /**
     * The way the value and unit text are combined is left entirely to MeasurementUnit.localize.
     */
    private fun localizeUnit(context: Context, value: String): String = unit.localize(context, value)

    private fun formatValue(locale: Locale, valueFormat: Format, number: Double): String {
        // Uses the format that is passed in, not the constant's default, so any override from
        // formatWithValueFormat applies.
        return valueFormat.format(locale, number)
    }

    private fun getAccessibilityString(
        context: Context,
        number: Double,
        formattedNumber: String,
        rules: List<Rule>
    ): String {
        return unit.getAccessibilityString(context, number, formattedNumber, rules)
    }

}
