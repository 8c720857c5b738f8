/*
 * Turns a byte count into a localized string in bytes, kilobytes, megabytes or gigabytes, using
 * the largest unit whose threshold the value reaches. The string is built on the first
 * getResultString call and then cached, so setValueFormat only has an effect if it is called
 * before that.
 */
package com.zendelix.localization

import android.content.Context
import com.zendelix.format.Format
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.resources.StringIds
import com.zendelix.units2.UnitConversions
import java.util.Locale

class DataSize internal constructor(private val context: Context, private val locale: Locale, private val bytes: Long) {
    /**
     * An empty string means "not computed yet". If the formatted result were itself empty, it
     * would be rebuilt on every call.
     */
    private var resultString = ""

    //
    // Configure
    //

    private var valueFormat = Format.oneDecimalDigit()

    fun setValueFormat(value: Format): DataSize {
        valueFormat = value
        return this
    }

    //
    // Format
    //

    fun getResultString(): String {
        if (resultString.isEmpty()) {
            resultString = formatBytes(bytes)
        }
        return resultString
    }

    private fun formatBytes(value: Long): String {
        // Steps up one unit at a time until the value is below the next unit's threshold
        if (value < UnitConversions.dataSize().kilobytesToBytes(1.0)) {
            // Bytes are printed with Long.toString, so this branch ignores both the locale and
            // valueFormat.
            return PlaceholderFormatter.from(context, StringIds.DirectionResIds.dataSizeBytes).valueParam(value.toString()).format()
        }
        var tmp = UnitConversions.dataSize().bytesToKilobytes(value)
        if (tmp < UnitConversions.dataSize().megabytesToKilobytes(1.0)) {
            return PlaceholderFormatter.from(context, StringIds.DirectionResIds.dataSizeKilobytes).valueParam(valueFormat.format(locale, tmp)).format()
        }
        tmp = UnitConversions.dataSize().kilobytesToMegabytes(tmp)
        if (tmp < UnitConversions.dataSize().gigabytesToMegabytes(1.0)) {
            return PlaceholderFormatter.from(context, StringIds.DirectionResIds.dataSizeMegabytes).valueParam(valueFormat.format(locale, tmp)).format()
        }
        tmp = UnitConversions.dataSize().megabytesToGigabytes(tmp)
        // Gigabytes is the top unit, so any larger size stays in gigabytes and just shows a bigger
        // number.
        return PlaceholderFormatter.from(context, StringIds.DirectionResIds.dataSizeGigabytes).valueParam(valueFormat.format(locale, tmp)).format()

    }
}
