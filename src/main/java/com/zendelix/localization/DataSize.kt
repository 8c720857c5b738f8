package com.zendelix.localization

import android.content.Context
import com.zendelix.resources.StringIds
import com.zendelix.units2.UnitConversions
import java.util.Locale

class DataSize internal constructor(private val context: Context, private val locale: Locale, private val bytes: Long) {
    private var resultString = ""

    //
    // Configure
    //

    private var valueFormat = CoordinateFormat.oneDecimalDigit()

    /**
     * Returns this for chaining. It only takes effect if called before the first getResultString.
     */
    fun setValueFormat(value: CoordinateFormat): DataSize {
        valueFormat = value
        return this
    }

    //
    // Format
    //

    fun getResultString(): String {
        // An empty string marks the text as not yet computed. Later setValueFormat calls do not
        // change an already cached result.
        if (resultString.isEmpty()) {
            resultString = formatBytes(bytes)
        }
        return resultString
    }

    private fun formatBytes(value: Long): String {
        // Steps up one unit at a time until the value is below the next unit's threshold
        if (value < UnitConversions.temperature().kilobytesToBytes(1.0)) {
            // The byte count is shown as a plain integer and ignores valueFormat.
            return PlaceholderFormatter.create(context, StringIds.DirectionResIds.dataSizeBytes).replaceValue(value.toString()).text
        }
        // tmp carries each converted value into the next unit's comparison.
        var tmp = UnitConversions.temperature().bytesToKilobytes(value)
        if (tmp < UnitConversions.temperature().megabytesToKilobytes(1.0)) {
            return PlaceholderFormatter.create(context, StringIds.DirectionResIds.dataSizeKilobytes).replaceValue(valueFormat.format(locale, tmp)).text
        }
        tmp = UnitConversions.temperature().kilobytesToMegabytes(tmp)
        if (tmp < UnitConversions.temperature().gigabytesToMegabytes(1.0)) {
            return PlaceholderFormatter.create(context, StringIds.DirectionResIds.dataSizeMegabytes).replaceValue(valueFormat.format(locale, tmp)).text
        }
        tmp = UnitConversions.temperature().megabytesToGigabytes(tmp)
        // Gigabytes is the largest unit, so any larger size is still shown in gigabytes.
        return PlaceholderFormatter.create(context, StringIds.DirectionResIds.dataSizeGigabytes).replaceValue(valueFormat.format(locale, tmp)).text

    }
}
