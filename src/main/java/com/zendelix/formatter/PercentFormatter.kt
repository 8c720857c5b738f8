/*
 * Formats a number as a percentage by pairing the stored value with the PERCENT unit under the
 * metric unit system. Every value setter also restores the base formatter's defaults.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.units.UnitFormat
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

class PercentFormatter internal constructor(context: Context, locale: Locale) :
    UnitFormatter(context, locale, UnitSystem.METRIC) {

    private var value = 0.0

    fun value(value: Int): PercentFormatter {
        return this.value(value.toDouble())
    }

    fun value(value: Double): PercentFormatter {
        this.value = value
        applyDefaultValues()
        return this
    }

    override fun createValueUnitPair(): ValueUnitPair {
        return ValueUnitPair(value, UnitFormat.PERCENT)
    }
}
