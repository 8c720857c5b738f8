package com.zendelix.showcase.framework

import android.graphics.Color

/**
 * Colour strings and their dark counterparts.
 */
object ColorHelper {

    /**
     * The colour of "#rrggbb" (or any form Color.parseColor reads); null when it can't be read.
     */
    @JvmStatic
    fun parseColor(colorString: String): Int? = try {
        Color.parseColor(colorString)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * The dark counterpart of a colour as opaque RGB: same hue and saturation, lightness mirrored
     * (light grey becomes dark grey, white becomes black).
     */
    @JvmStatic
    fun toRgbColor(color: Int): Int {
        val r = Color.red(color) / 255f
        val g = Color.green(color) / 255f
        val b = Color.blue(color) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        // mirroring the lightness l to 1 - l maps each channel c to c + (1 - max - min)
        val shift = 1f - max - min
        return Color.rgb(
            Math.round((r + shift) * 255).coerceIn(0, 255),
            Math.round((g + shift) * 255).coerceIn(0, 255),
            Math.round((b + shift) * 255).coerceIn(0, 255),
        )
    }

    @JvmStatic
    fun toHexString(color: Int): String = String.format("#%06x", color and 0xFFFFFF)
}
