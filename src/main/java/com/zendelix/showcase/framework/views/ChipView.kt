/*
 * Lays out a horizontal chip whose background is one GradientDrawable with 12 dp corners. setColor
 * repaints that drawable, so the whole chip takes the one fill colour, while setText and setIcon
 * fill the text view and the icon view placed before it.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.framework.utils.DisplayUtils

/** A small rounded label of one colour with an optional icon before its text. */
class ChipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val iconView = ImageView(context).apply { visibility = GONE }
    private val textView = TextView(context).apply { maxLines = 1 }
    private val shape = GradientDrawable().apply { cornerRadius = DisplayUtils.dpToPx(context, 12).toFloat() }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DisplayUtils.dpToPx(context, 6)
        // End padding is twice the start padding and vertical padding is half of it: from 6 dp
        // that gives 6 dp start, 12 dp end and 3 dp top and bottom.
        setPadding(padding, padding / 2, padding * 2, padding / 2)
        background = shape
        addView(iconView)
        addView(textView)
    }

    fun setColor(color: Int) = shape.setColor(color)

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    /** Shows [icon] as a square of [size] px before the text. */
    fun setIcon(icon: Drawable?, size: Int) {
        iconView.setImageDrawable(icon)
        iconView.visibility = if (icon == null) GONE else VISIBLE
        // The gap to the text is a quarter of the size, e.g. a 48 px icon gets 12 px. The params
        // are replaced on every call, even when the icon is null.
        iconView.layoutParams = LayoutParams(size, size).apply { marginEnd = size / 4 }
    }
}
