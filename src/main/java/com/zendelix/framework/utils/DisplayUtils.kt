package com.zendelix.framework.utils

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

/** Converts dp and sp to pixels of the context's display, and reads the system bars' heights. */
object DisplayUtils {

    /** Rounded to whole pixels. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPxExact(context, dp).roundToInt()

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun dpToPxExact(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun spToPx(context: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    @JvmStatic
    fun spToPx(context: Context, sp: Int): Float = spToPx(context, sp.toFloat())

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = systemDimension(context, "status_bar_height")

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int = systemDimension(context, "navigation_bar_height")

    private fun systemDimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id != 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
