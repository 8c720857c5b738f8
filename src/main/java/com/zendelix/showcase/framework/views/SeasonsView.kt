/*
 * Adds one equal-width letter per month, taken from the default locale's short month names. A
 * boolean array holds the shown months, and refresh colours each letter from it. select replaces
 * the whole array from a Season without notifying anyone. A tap on a letter flips one entry,
 * repaints, and hands the listener a new Season built from all twelve entries.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Season
import java.text.DateFormatSymbols

/** The twelve months in a row; in [Mode.TWO_STATE_TOGGLE] a tap turns a month on or off. */
class SeasonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class Mode { TWO_STATE_TOGGLE }

    interface Listener {
        fun onSeasonSelected(season: Season)
    }

    private var listener: Listener? = null
    private var months = BooleanArray(12)

    init {
        orientation = HORIZONTAL
        // DateFormatSymbols gives a thirteenth entry; take(12) drops it so that child index equals
        // month index 0 to 11.
        DateFormatSymbols.getInstance().shortMonths.take(12).forEachIndexed { month, name ->
            addView(TextView(context).apply {
                text = name.take(1)
                gravity = Gravity.CENTER
                setOnClickListener { toggle(month) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Shows [season] (none selected for null) and returns it, or an empty season for null. */
    fun select(mode: Mode, season: Season?): Season {
        val shown = season ?: Season.builder().build()
        // The order matters: index 0 is January, matching both the child order and the builder
        // calls in toggle.
        months = with(shown) { booleanArrayOf(isJan, isFeb, isMar, isApr, isMay, isJun, isJul, isAug, isSep, isOct, isNov, isDec) }
        refresh()
        return shown
    }

    private fun toggle(month: Int) {
        months[month] = !months[month]
        refresh()
        // A fresh builder is used on each tap, so nothing in the Season passed to select besides
        // the twelve month flags carries over.
        listener?.onSeasonSelected(
            Season.builder().jan(months[0]).feb(months[1]).mar(months[2]).apr(months[3]).may(months[4]).jun(months[5])
                .jul(months[6]).aug(months[7]).sep(months[8]).oct(months[9]).nov(months[10]).dec(months[11]).build()
        )
    }

    private fun refresh() {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).setTextColor(ContextCompat.getColor(context, if (months[i]) R.color.oa_black else R.color.oa_gray_e7))
            getChildAt(i).isSelected = months[i]
        }
    }
}
