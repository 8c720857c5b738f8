/*
 * Shows one text label inside a layout inflated from a resource, and lets callers restyle it with
 * text, colours, an optional dot and an optional border. The overloads taking resource IDs or no
 * colours resolve their strings and default colours and then pass them on to the full `update`.
 * That method clears the text and hands all styling to `TextViewUtils`.
 * `updateWithAdditionalPadding` calls `update` first and then widens the padding, so the padding
 * is set last.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.TextViewUtils

class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set in `init` and never replaced afterwards, so every update styles the same child view.
     */
    private var textView: TextView

    init {
        // Inflates the layout with this view as its parent, so `findViewById` on the next line can
        // find the child.
        inflate(context, R.layout.view_property, this)
        textView = findViewById(R.id.property_text_view)
        // On API 29 and above, stops the system's forced dark mode from recolouring the label, so
        // the colours set here stay as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textView.isForceDarkAllowed = false
        }
    }

    fun updateWithText(textResId: Int, useSmallLayout: Boolean = false) {
        updateWithText(resources.getString(textResId), useSmallLayout)
    }

    /**
     * Uses the gray divider background and black foreground as the default label colours.
     */
    fun updateWithText(text: String, useSmallLayout: Boolean = false) {
        update(
            text,
            ContextCompat.getColor(context, R.color.oa_gray_divider),
            ContextCompat.getColor(context, R.color.oa_black),
            useSmallLayout
        )
    }

    fun update(
        textResId: Int,
        @ColorInt backgroundColor: Int,
        @ColorInt foregroundColor: Int,
        useSmallLayout: Boolean = false
    ) {
        update(resources.getString(textResId), backgroundColor, foregroundColor, useSmallLayout)
    }

    /**
     * Same default colours as `updateWithText`, with a dot in the given colour added.
     */
    fun updateWithDot(
        textResId: Int,
        dotColor: Int,
        useSmallLayout: Boolean = false
    ) {
        update(
            resources.getString(textResId),
            ContextCompat.getColor(context, R.color.oa_gray_divider),
            ContextCompat.getColor(context, R.color.oa_black),
            useSmallLayout,
            dotColor
        )
    }

    /**
     * Each default of -1 for `dotColor` and `borderColor` is passed straight to `TextViewUtils`,
     * which decides how to draw it.
     */
    @JvmOverloads
    fun update(
        text: String,
        @ColorInt backgroundColor: Int,
        @ColorInt foregroundColor: Int,
        useSmallLayout: Boolean = false,
        dotColor: Int = -1,
        borderColor: Int = -1
    ) {
        // Empties the label before restyling, so text from an earlier call is never carried into
        // this one.
        resetText()
        // The small-layout path calls the `TextViewUtils` overload that takes no border, so
        // `borderColor` is ignored here.
        if (useSmallLayout) {
            TextViewUtils.updateTextView(context, textView, text, backgroundColor, foregroundColor,
                dotColor)
        } else {
            TextViewUtils.updateTextView(
                context,
                textView,
                text,
                backgroundColor,
                foregroundColor,
                dotColor,
                borderColor
            )
        }
    }

    /**
     * A label as [update] with more room around its text (labels drawn over images, e.g. an
     * object's label on its card): 4dp more at each side and 2dp above and below. A [dotColor] of 0
     * or -1 draws no dot.
     */
    fun updateWithAdditionalPadding(
        text: String,
        @ColorInt backgroundColor: Int,
        @ColorInt foregroundColor: Int,
        useSmallLayout: Boolean,
        dotColor: Int,
        borderColor: Int
    ) {
        // A `dotColor` of 0 is turned into -1, so both values reach `update` as the same no-dot
        // value.
        update(text, backgroundColor, foregroundColor, useSmallLayout, if (dotColor == 0) -1 else dotColor, borderColor)
        val density = resources.displayMetrics.density
        // Converts dp to pixels and truncates the result. At a density of 2.0, horizontal padding
        // is 20 px and vertical padding is 4 px.
        val horizontal = ((6 + 4) * density).toInt()
        val vertical = (2 * density).toInt()
        // Runs after `update`, so it replaces whatever padding the label had at that point.
        textView.setPaddingRelative(horizontal, vertical, horizontal, vertical)
    }

    private fun resetText() {
        textView.text = ""
    }
}
