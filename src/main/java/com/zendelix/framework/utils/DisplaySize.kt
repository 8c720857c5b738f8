/*
 * Reads the screen width and height in pixels from the context's display metrics once, when from
 * is called; later display changes are not reflected.
 */
package com.zendelix.framework.utils

import android.content.Context
import android.util.DisplayMetrics

/**
 * Provides the screen dimensions.
 */
class DisplaySize private constructor(metrics: DisplayMetrics) {

    val screenWidth = metrics.widthPixels
    val screenHeight = metrics.heightPixels

    companion object {
        @JvmStatic
        fun from(context: Context): DisplaySize {
            @Suppress("DEPRECATION") val metrics = context.resources.displayMetrics

            return DisplaySize(metrics)
        }
    }

}
