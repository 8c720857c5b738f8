package com.zendelix.showcase.framework

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat

/** Setting texts that may be missing, and the coloured label style. */
object TextViewUtils {

    /** A null text clears the view. */
    @JvmStatic
    fun setText(textView: TextView?, text: CharSequence?) {
        textView?.text = text ?: ""
    }

    /** Shows the text, or hides the view (GONE) when it is null or empty. */
    @JvmStatic
    fun setTextOrHide(textView: TextView?, text: CharSequence?) {
        setTextIfPresent(textView, text, true)
    }

    /**
     * Sets a non-empty text and returns true; returns false for a null or empty one, leaving the
     * text. With [updateVisibility] the view is shown or hidden (GONE) to match.
     */
    @JvmStatic
    @JvmOverloads
    fun setTextIfPresent(textView: TextView?, text: CharSequence?, updateVisibility: Boolean = true): Boolean {
        val present = textView != null && !text.isNullOrEmpty()
        if (present) textView!!.text = text
        if (updateVisibility) textView?.visibility = if (present) View.VISIBLE else View.GONE
        return present
    }

    /** Returns whether the text differed from the shown one (and was set). */
    @JvmStatic
    fun setTextIfChanged(textView: TextView, text: CharSequence?): Boolean {
        if (textView.text.toString() == (text ?: "").toString()) return false
        textView.text = text ?: ""
        return true
    }

    @JvmStatic
    fun hasContent(textView: TextView?): Boolean = !textView?.text.isNullOrEmpty()

    /** Renders the view's text as HTML with clickable links. */
    @JvmStatic
    fun prepareForDisplay(textView: TextView) {
        textView.text = HtmlCompat.fromHtml(textView.text.toString(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * A label: the text on a rounded background, with a dot of [dotColor] before it and a border of
     * [borderColor] (each -1 for none).
     */
    @JvmStatic
    @JvmOverloads
    fun updateTextView(context: Context, textView: TextView, text: CharSequence?, backgroundColor: Int, textColor: Int,
                       dotColor: Int = -1, borderColor: Int = -1) {
        val density = context.resources.displayMetrics.density
        textView.text = text
        textView.setTextColor(textColor)
        textView.background = GradientDrawable().apply {
            cornerRadius = 4 * density
            setColor(backgroundColor)
            if (borderColor != -1) setStroke(density.toInt().coerceAtLeast(1), borderColor)
        }
        val dot = if (dotColor == -1) null else GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(dotColor)
            setSize((8 * density).toInt(), (8 * density).toInt())
        }
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null)
        textView.compoundDrawablePadding = if (dot == null) 0 else (4 * density).toInt()
    }

    /** A label as [updateTextView] whose text shrinks down to [minScale] of its size to fit. */
    @JvmStatic
    fun setAutoSizedText(context: Context, textView: TextView, text: CharSequence?, backgroundColor: Int, textColor: Int,
                         dotColor: Int, minScale: Float, singleLine: Boolean) {
        updateTextView(context, textView, text, backgroundColor, textColor, dotColor)
        if (singleLine) textView.maxLines = 1
        val configuredMax = TextViewCompat.getAutoSizeMaxTextSize(textView)
        val size = if (configuredMax > 0) configuredMax else textView.textSize.toInt()
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            textView, (size * minScale).toInt().coerceAtLeast(1), size.coerceAtLeast(2), 1, TypedValue.COMPLEX_UNIT_PX)
    }
}
