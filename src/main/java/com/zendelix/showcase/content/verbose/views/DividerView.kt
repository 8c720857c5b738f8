/*
 * Draws a 1 dp line in the divider colour across the full width, inset 16 dp at each side, with 8
 * dp above and below.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.mountnpass.R

/**
 * A thin grey line between sections.
 */
class DividerView(context: Context) : FrameLayout(context) {
    init {
        val margin = DisplayUtils.dpToPx(context, 16)
        addView(View(context).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_divider)) },
            LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 1)).apply { setMargins(margin, margin / 2, margin, margin / 2) })
    }
}
