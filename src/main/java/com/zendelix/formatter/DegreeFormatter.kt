/*
 * Formats an angle by pairing the stored value with the DEGREES unit, always built on the metric
 * unit system of UnitFormatter. Setting a value also restores the base formatter's defaults before
 * any formatting.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.units.UnitFormat
import com.zendelix.units.UnitSystem
import com.zendelix.units.ValueUnitPair
import java.util.Locale

class DegreeFormatter internal constructor(context: Context, locale: Locale) :
    UnitFormatter(context, locale, UnitSystem.METRIC) {

    private var value = 0.0

    fun value(value: Int): DegreeFormatter {
        return this.value(value.toDouble())
    }

    fun value(value: Double): DegreeFormatter {
        this.value = value
        applyDefaultValues()
        return this
    }

    override fun createValueUnitPair(): ValueUnitPair {
        return ValueUnitPair(value, UnitFormat.DEGREES)
    }
}
