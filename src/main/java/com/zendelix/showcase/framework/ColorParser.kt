package com.zendelix.showcase.framework

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/** Colours given as text by the API ("#rgb", "#rrggbb", "#aarrggbb", or a colour name). */
object ColorParser {

    /** The colour, or null for a null or unreadable text. "#rgb" stands for "#rrggbb". */
    @JvmStatic
    fun parse(color: String?): Int? {
        val text = color?.trim() ?: return null
        val expanded = if (text.length == 4 && text.startsWith("#")) "#" + text.drop(1).map { "$it$it" }.joinToString("") else text
        return try {
            Color.parseColor(expanded)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun parseColor(color: String?, defaultColor: Int = Color.TRANSPARENT): Int = parse(color) ?: defaultColor

    /** Black on light colours, white on dark ones. */
    @JvmStatic
    fun getContrastColor(color: Int): Int =
        if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE

    /** The dark-style counterpart: same hue and saturation, inverted lightness, opaque. */
    @JvmStatic
    fun toRgbColor(color: Int): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        hsl[2] = 1f - hsl[2]
        return ColorUtils.HSLToColor(hsl) or 0xFF000000.toInt()
    }

    /** "#rrggbb", alpha dropped. */
    @JvmStatic
    fun toHexString(color: Int): String = String.format("#%06x", color and 0xFFFFFF)
}
