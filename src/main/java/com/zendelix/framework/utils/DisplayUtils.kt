/*
 * Every conversion and bar height reads one Resources object from the private resources helper,
 * which falls back to the system resources when the context is null; results then follow the
 * system display metrics, not an app's own configuration.
 */
package com.zendelix.framework.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Conversions from dp and sp to pixels, and the heights of the system bars. Without a context
 * the system's display metrics are used.
 */
object DisplayUtils {

    /** Whole pixels, rounded. */
    @JvmStatic
    fun dpToPx(context: Context?, dp: Float): Int = dpToPxExact(context, dp).roundToInt()

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int = dpToPx(context, dp.toFloat())

    /**
     * The unrounded value that dpToPx rounds: 10 dp at density 2.75 gives 27.5 here and 28 from
     * dpToPx.
     */
    @JvmStatic
    fun dpToPxExact(context: Context?, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources(context).displayMetrics)

    /**
     * Uses the scaled density, so the user's font size setting is included; the result is not
     * rounded.
     */
    @JvmStatic
    fun spToPx(context: Context?, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources(context).displayMetrics)

    @JvmStatic
    fun spToPx(context: Context?, sp: Int): Float = spToPx(context, sp.toFloat())

    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int = systemDimension(context, "status_bar_height")

    @JvmStatic
    fun getNavigationBarHeight(context: Context?): Int = systemDimension(context, "navigation_bar_height")

    private fun resources(context: Context?): Resources = context?.resources ?: Resources.getSystem()

    private fun systemDimension(context: Context?, name: String): Int {
        val resources = resources(context)
        // An id of 0 means the platform has no such dimension, and then 0 is returned instead of
        // an exception.
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
