package com.zendelix.units

import android.content.Context
import com.zendelix.localization.CoordinateFormat
import com.zendelix.localization.OutputFormat
import com.zendelix.localization.PlaceholderFormatter
import com.zendelix.resources.R
import java.util.Locale

/**
 * Each constant pairs a unit with its default number format; formatWithValueFormat lets a caller
 * override the format while keeping the unit.
 */
enum class UnitFormat(private val unit: MeasurementUnit, private val valueFormat: CoordinateFormat) {
    MILLIMETER(MeasurementUnit.MILLIMETER, CoordinateFormat.oneDecimalDigit()),
    CENTIMETER(MeasurementUnit.CENTIMETER, CoordinateFormat.oneDecimalDigit()),
    METER(MeasurementUnit.METER, CoordinateFormat.integer()),
    KILOMETER(MeasurementUnit.KILOMETER, CoordinateFormat.oneDecimalDigit()),
    SQUARE_KILOMETER(MeasurementUnit.SQUARE_KILOMETER, CoordinateFormat.twoDecimalDigits()),
    KILOMETERS_PER_HOUR(MeasurementUnit.KILOMETERS_PER_HOUR, CoordinateFormat.oneDecimalDigit()),
    /**
     * Pace units use a dedicated pace format rather than a fixed count of decimal digits.
     */
    MINUTES_PER_KILOMETER(MeasurementUnit.MINUTES_PER_KILOMETER, CoordinateFormat.pace()),
    METERS_PER_MINUTE(MeasurementUnit.METERS_PER_MINUTE, CoordinateFormat.integer()),
    KILOMETERS_PER_MINUTE(MeasurementUnit.KILOMETERS_PER_MINUTE, CoordinateFormat.twoDecimalDigits()),
    INCH(MeasurementUnit.INCH, CoordinateFormat.twoDecimalDigits()),
    FOOT(MeasurementUnit.FOOT, CoordinateFormat.integer()),
    MILE(MeasurementUnit.MILE, CoordinateFormat.oneDecimalDigit()),
    SQUARE_MILE(MeasurementUnit.SQUARE_MILE, CoordinateFormat.twoDecimalDigits()),
    MILES_PER_HOUR(MeasurementUnit.MILES_PER_HOUR, CoordinateFormat.oneDecimalDigit()),
    MINUTES_PER_MILE(MeasurementUnit.MINUTES_PER_MILE, CoordinateFormat.pace()),
    FEET_PER_MINUTE(MeasurementUnit.FEET_PER_MINUTE, CoordinateFormat.integer()),
    MILES_PER_MINUTE(MeasurementUnit.MILES_PER_MINUTE, CoordinateFormat.twoDecimalDigits()),
    BEAUFORT(MeasurementUnit.BEAUFORT, CoordinateFormat.integer()),
    DEGREE_CELSIUS(MeasurementUnit.DEGREE_CELSIUS, CoordinateFormat.integer()),
    DEGREE_FAHRENHEIT(MeasurementUnit.DEGREE_FAHRENHEIT, CoordinateFormat.integer()),
    DEGREES(MeasurementUnit.DEGREES, CoordinateFormat.integer()),
    PERCENT(MeasurementUnit.PERCENT, CoordinateFormat.integer());

    enum class Rule {
        /**
         * Uses the inflected German form of distance units in accessibility labels.
         */
        FLEXED_FORM_FOR_DISTANCES_IN_GERMAN
    }

    /**
     * Uses this constant's default value format and no rules.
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

    fun formatWithValueFormat(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        valueFormat: CoordinateFormat,
        number: Double,
    ): String {
        // With an empty rule list, rules only matter for ACCESSIBILITY_LABEL anyway.
        return formatWithValueFormatAndRules(
            context = context,
            locale = locale,
            outputFormat = outputFormat,
            valueFormat = valueFormat,
            number = number,
            rules = listOf()
        )
    }

    fun formatWithValueFormatAndRules(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        valueFormat: CoordinateFormat,
        number: Double,
        rules: List<Rule>,
    ): String {
        // The number is ignored for NO_VALUE_HYPHEN_WITH_UNIT and UNIT_ONLY. Every output format
        // not listed falls to the else branch, which prints the formatted value with its unit.
        return when (outputFormat) {
            OutputFormat.VALUE_ONLY -> {
                formatValue(locale, valueFormat, number)
            }
            OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT -> {
                // The localized no-value placeholder takes the place of the number, so the unit
                // still shows.
                val replacementValue = PlaceholderFormatter.getInstance(context, R.string.no_value_hyphen).format
                localizeUnit(context, replacementValue)
            }
            OutputFormat.UNIT_ONLY -> {
                // Localizing an empty value can leave the separator between value and unit.
                // Trimming every char up to ' ' removes it from both ends.
                localizeUnit(context, "").trim { it <= ' ' }
            }
            // Receives both the raw number and its formatted text, and it is the only branch that
            // passes rules on.
            OutputFormat.ACCESSIBILITY_LABEL -> {
                getAccessibilityString(
                    context = context,
                    number = number,
                    formattedNumber = formatValue(locale, valueFormat, number),
                    rules = rules
                )
            }
            else -> {
                localizeUnit(context, formatValue(locale, valueFormat, number))
            }
        }
    }

    private fun localizeUnit(context: Context, value: String): String = unit.localize(context, value)

    private fun formatValue(locale: Locale, valueFormat: CoordinateFormat, number: Double): String {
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
