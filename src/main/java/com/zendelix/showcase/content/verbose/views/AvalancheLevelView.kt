/*
 * Builds one row of the avalanche legend: a square colour mark, then a column with the title above
 * the description lines. setTexts fills the title and the lines, and setDetailsVisible collapses
 * the lines. levelColor maps a level to its colour and is shared with AvalancheDayView.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendelix.framework.utils.DisplayUtils

/**
 * One row of the avalanche danger legend: the level's colour, its name and its description.
 */
class AvalancheLevelView(context: Context?) : LinearLayout(context) {

    private val levelMark = View(context)
    private val title = TextView(context)
    private val details = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = HORIZONTAL
        val size = DisplayUtils.dpToPx(context, 32)
        // The mark is 32 dp square and keeps half its size, 16 dp, as a gap before the texts.
        addView(levelMark, LayoutParams(size, size).apply { marginEnd = size / 2 })
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(details)
        })
    }

    fun setLevel(level: Int) = levelMark.setBackgroundColor(levelColor(level))

    fun setTitle(@StringRes title: Int, bold: Boolean) {
        this.title.setText(title)
        this.title.setTypeface(null, if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    /** The level's name first, then the lines of its description. */
    fun setTexts(@StringRes name: Int, vararg description: Int) {
        setTitle(name, true)
        // Clears earlier lines so that calling setTexts again replaces the description instead of
        // appending to it. One TextView is added per string resource, in the order given.
        details.removeAllViews()
        description.forEach { res -> details.addView(TextView(context).apply { setText(res) }) }
    }

    fun setDetailsVisible(visible: Boolean) {
        // Uses GONE rather than INVISIBLE, so hidden details take no space and the row shrinks to
        // its title.
        details.visibility = if (visible) VISIBLE else GONE
    }

    companion object {
        /** The colours of danger levels 1 to 5; any other level is unknown (grey). */
        @JvmStatic
        fun levelColor(level: Int): Int = when (level) {
            1 -> Color.rgb(204, 255, 102)
            2 -> Color.rgb(255, 255, 0)
            3 -> Color.rgb(255, 153, 0)
            4 -> Color.rgb(255, 0, 0)
            5 -> Color.rgb(128, 0, 0)
            else -> Color.LTGRAY
        }
    }
}
