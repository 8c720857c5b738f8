/*
 * Formats a bearing as a normalized degree number followed by localized compass text from the
 * Direction helper. The degree is kept as an Int, so float input is rounded before it is stored.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.format.Direction
import com.zendelix.format.OutputFormat
import java.util.Locale
import kotlin.math.roundToInt

class DirectionFormatter internal constructor(
    private val context: Context, private val locale: Locale
) {

    private var degree = 0

    fun value(degree: Int): DirectionFormatter {
        this.degree = degree
        return this
    }

    /**
     * roundToInt sends ties upward, so 12.5f is stored as 13.
     */
    fun value(degree: Float): DirectionFormatter {
        return value(degree.roundToInt())
    }

    fun format(outputFormat: OutputFormat = OutputFormat.STANDARD): String {
        val roundedDegree = Direction.normalize(degree)
        // The output is the number, a degree sign, a space and then the compass text.
        return String.format(
            locale, "%s° %s", roundedDegree.toString(),
            formatCompassDirection(outputFormat)
        )
    }

    fun formatCompassDirection(outputFormat: OutputFormat): String {
        return Direction.fromDegree(degree).format(context, outputFormat)
    }
}
