package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.framework.utils.DisplayUtils

/**
 * One day of an avalanche report's history: the weekday above the colour of the day's highest
 * danger level.
 */
class AvalancheDayView(context: Context?) : LinearLayout(context) {

    private val title = TextView(context).apply { gravity = Gravity.CENTER }
    private val levelMark = View(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        addView(title)
        addView(levelMark, LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 12)))
    }

    /** A level of 0 or below shows no rating. */
    fun update(selected: Boolean, level: Int, weekday: String?) {
        title.text = weekday
        title.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        levelMark.setBackgroundColor(AvalancheLevelView.levelColor(level))
    }

    fun setTitle(text: String?) {
        title.text = text
    }
}
