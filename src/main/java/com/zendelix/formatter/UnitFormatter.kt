/*
 * Base for unit formatters whose subclass stores a quantity and builds a value-unit pair on
 * demand. Every formatting call builds a fresh pair, so output follows the latest stored value.
 * The pair's UnitFormat produces the text from context, locale, the current or given output
 * format, and any rules or value format. The output format is shared mutable state that
 * applyDefaultValues resets to STANDARD.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.format.Format
import com.zendelix.format.OutputFormat
import com.zendelix.units.UnitFormat
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

abstract class UnitFormatter protected constructor(
    private val context: Context,
    private val locale: Locale,
    unitSystem: UnitSystem
) {
    protected var outputFormat: OutputFormat = OutputFormat.STANDARD
    /**
     * Resolved once against the locale at construction and kept for the formatter's lifetime.
     */
    protected val unitSystem: UnitSystem = unitSystem.forLocale(locale)

    protected open fun applyDefaultValues() {
        outputFormat = OutputFormat.STANDARD
    }

    abstract fun createValueUnitPair(): ValueUnitPair

    fun format(): String {
        return format(emptyList())
    }

    fun format(rules: List<UnitFormat.Rule>): String {
        val pair: ValueUnitPair = this.createValueUnitPair()
        val unitFormat = pair.unitFormat
        return unitFormat.formatWithRules(
            context,
            locale,
            outputFormat,
            pair.value,
            rules
        )
    }

    /**
     * Passes a caller-chosen value format along with the rules; the other public format overloads
     * route here or to the rule-only variant.
     */
    fun format(
        valueFormat: Format,
        rules: List<UnitFormat.Rule>
    ): String {
        val pair: ValueUnitPair = this.createValueUnitPair()
        val unitFormat = pair.unitFormat
        return unitFormat.formatWithValueFormatAndRules(
            context,
            locale,
            outputFormat,
            valueFormat,
            pair.value,
            rules
        )
    }

    fun format(valueFormat: Format): String {
        return this.format(valueFormat, emptyList())
    }

    // Uses the given output format instead of the current one
    private fun format(outputFormat: OutputFormat): String {
        // The value-only, unit-only and hyphen outputs go through here, so they ignore the
        // outputFormat field and apply no rules or value format.
        val pair: ValueUnitPair = this.createValueUnitPair()
        val unitFormat = pair.unitFormat
        return unitFormat.format(context, locale, outputFormat, pair.value)
    }

    /**
     * Returns the converted number in the subclass's chosen unit, e.g. Fahrenheit for a non-metric
     * temperature.
     */
    fun value(): Double {
        return this.createValueUnitPair().value
    }

    fun formatWithoutUnit(): String {
        return format(OutputFormat.VALUE_ONLY)
    }

    fun unit(): String {
        return format(OutputFormat.UNIT_ONLY)
    }

    fun noValueHyphenWithUnit(): String {
        return format(OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT)
    }
}
