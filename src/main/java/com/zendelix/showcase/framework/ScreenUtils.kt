/*
 * Reads screen facts from the context's configuration and builds small views and snackbars in
 * code. The screen checks accept a null context and return false for it. showSnackbar and
 * updateSnackbar share the PROGRESS_TAG spinner: the first inserts it, and the second finds it by
 * tag to show or hide it while changing the text. All sizes go through the private dp helper.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.showcase.framework.views.StandardButton

/** Screen facts (tablet, orientation, night mode, insets) and small views built in code. */
object ScreenUtils {

    private const val TABLET_MIN_WIDTH_DP = 600
    private const val PROGRESS_TAG = "snackbar_progress"

    /**
     * smallestScreenWidthDp does not change with rotation, so a device counts as a tablet in both
     * orientations.
     */
    @JvmStatic
    fun isTablet(context: Context?): Boolean =
        context != null && context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    @JvmStatic
    fun isLandscape(context: Context?): Boolean =
        context != null && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** A phone held upright: list and map share the screen one above the other. */
    @JvmStatic
    fun isCompactLayout(context: Context?): Boolean = !isTablet(context) && !isLandscape(context)

    /**
     * uiMode packs several flags, so the night bits are masked out before the comparison.
     */
    @JvmStatic
    fun isNightMode(context: Context?): Boolean = context != null &&
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** Side padding that keeps content at most 600dp wide on wide screens; 0 otherwise. */
    @JvmStatic
    fun getPadding(context: Context): Int {
        // Example: a 1600px-wide screen at density 2 gives a 1200px limit and 200px on each side.
        // A 1080px screen at density 3 gives an 1800px limit, so the padding is 0.
        val metrics = context.resources.displayMetrics
        val maxWidth = dp(context, TABLET_MIN_WIDTH_DP)
        return ((metrics.widthPixels - maxWidth) / 2).coerceAtLeast(0)
    }

    /** Keeps the view clear of the status bar: its top padding becomes the status bar's height. */
    @JvmStatic
    fun adjustForStatusBar(context: Context, view: View?) {
        view?.setPadding(view.paddingLeft, DisplayUtils.getStatusBarHeight(context), view.paddingRight, view.paddingBottom)
    }

    @JvmStatic
    fun createLinearLayout(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    @JvmStatic
    fun createDivider(context: Context): View = View(context).apply {
        // The divider is one pixel high, not one dp, so it stays a hairline at any density.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        setBackgroundColor(0x1F000000)
    }

    /** A full-width text row that acts on a click. */
    @JvmStatic
    fun createAction(context: Context, @StringRes text: Int): TextView = TextView(context).apply {
        setText(text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        gravity = Gravity.CENTER_VERTICAL
        // 48dp is the usual minimum height for a touch target.
        minHeight = dp(context, 48)
        setPadding(dp(context, 16), 0, dp(context, 16), 0)
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    @JvmStatic
    fun createButton(context: Context, @StringRes text: Int): Button = StandardButton(context).apply { setText(text) }

    @JvmStatic
    fun tintSnackbar(snackbar: Snackbar, @ColorRes textColor: Int, @ColorRes actionColor: Int) {
        val context = snackbar.view.context
        // The text view is looked up by the Material library's id; if it is absent, only the
        // action colour is set.
        snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            ?.setTextColor(ContextCompat.getColor(context, textColor))
        snackbar.setActionTextColor(ContextCompat.getColor(context, actionColor))
    }

    @JvmStatic
    fun setMaxLines(snackbar: Snackbar?, maxLines: Int) {
        snackbar?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = maxLines
    }

    /** An indefinite snackbar, with a spinner before the text while [progress] runs. */
    @JvmStatic
    fun showSnackbar(context: Context, view: View, text: String, progress: Boolean): Snackbar {
        val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
        // The spinner is inserted at index 0 of the text's parent, so it sits before the text.
        val content = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).parent as ViewGroup
        content.addView(ProgressBar(context).apply {
            tag = PROGRESS_TAG
            layoutParams = LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)).apply { gravity = Gravity.CENTER_VERTICAL }
        }, 0)
        // Sets the text again and shows or hides the spinner. The snackbar is indefinite, so it
        // stays until the caller dismisses it.
        updateSnackbar(snackbar, text, progress)
        snackbar.show()
        return snackbar
    }

    @JvmStatic
    fun updateSnackbar(snackbar: Snackbar, text: String, progress: Boolean) {
        snackbar.setText(text)
        // A snackbar not built by showSnackbar has no tagged view, so only its text changes.
        snackbar.view.findViewWithTag<View>(PROGRESS_TAG)?.visibility = if (progress) View.VISIBLE else View.GONE
    }

    /**
     * toInt truncates, so fractional pixel sizes round down.
     */
    private fun dp(context: Context, value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
}
