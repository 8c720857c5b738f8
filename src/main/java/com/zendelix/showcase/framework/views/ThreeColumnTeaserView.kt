/*
 * Stacks a bold title, an extra text line, and a frame holding a row of three equal-width columns
 * with a LoadingStateView over the whole row. Each column is a vertical icon, bold line and
 * regular line, reached by child index: the icon getters cast child 0, and setColumn casts
 * children 1 and 2. The column layout and these indexes must therefore change together. The
 * loading view is gone while IDLE, so setProgressState decides whether it covers the columns.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.framework.utils.DisplayUtils

/**
 * A teaser card: a title, an optional line of text and three columns, each an icon over a bold and
 * a regular line, with a loading state over the columns.
 */
class ThreeColumnTeaserView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val titleView = TextView(context).apply { setTypeface(typeface, Typeface.BOLD); textSize = 18f }
    private val additionalTextView = TextView(context)
    private val loadingStateView = LoadingStateView(getContext())
    private val columns = List(3) { column() }

    val firstIcon: ImageView get() = columns[0].getChildAt(0) as ImageView
    val secondIcon: ImageView get() = columns[1].getChildAt(0) as ImageView
    val thirdIcon: ImageView get() = columns[2].getChildAt(0) as ImageView

    init {
        orientation = VERTICAL
        val padding = DisplayUtils.dpToPx(getContext(), 16)
        setPadding(padding, padding, padding, padding)
        addView(titleView)
        addView(additionalTextView)
        // Width 0 with weight 1 for each column makes the three share the row equally.
        val row = LinearLayout(getContext()).apply { columns.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) } }
        addView(FrameLayout(getContext()).apply {
            addView(row)
            // Added after the row and sized to the frame, so when visible it draws on top of the
            // columns and takes their taps.
            addView(loadingStateView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        })
    }

    private fun column() = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(ImageView(context).apply { adjustViewBounds = true })
        addView(TextView(context).apply { setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER })
        addView(TextView(context).apply { gravity = Gravity.CENTER })
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
        // Drops any action left by setClickableTitle, so a plain title does not keep an old click
        // target.
        titleView.setOnClickListener(null)
    }

    /** A title that runs [onClick] when tapped. */
    fun setClickableTitle(title: CharSequence?, onClick: () -> Unit) {
        titleView.text = title
        titleView.setOnClickListener { onClick() }
    }

    /** Shows the text under the title, or hides the line for null. */
    fun setAdditionalTextOrHide(text: CharSequence?) {
        additionalTextView.text = text
        // Only null hides the line; an empty text keeps it visible.
        additionalTextView.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    fun setProgressState(state: LoadingStateView.LoadingState) {
        loadingStateView.state = state
    }

    fun setLoadingStateOnReloadClickListener(onReload: () -> Unit) {
        loadingStateView.setOnReloadClickListener { onReload() }
    }

    /**
     * The columns run right to left: the current report fills column 2, the rightmost, the second
     * report fills column 1, and the third report fills column 0.
     */
    fun setCurrentReport(boldText: CharSequence?, regularText: CharSequence?, onClick: () -> Unit) = setColumn(2, boldText, regularText, onClick)

    fun setSecondReport(boldText: CharSequence?, regularText: CharSequence?, onClick: () -> Unit) = setColumn(1, boldText, regularText, onClick)

    fun setThirdReport(boldText: CharSequence?, regularText: CharSequence?, onClick: () -> Unit) = setColumn(0, boldText, regularText, onClick)

    private fun setColumn(index: Int, boldText: CharSequence?, regularText: CharSequence?, onClick: () -> Unit) {
        val column = columns[index]
        (column.getChildAt(1) as TextView).text = boldText
        (column.getChildAt(2) as TextView).text = regularText
        // Each call for the same index overwrites both the texts and the previous click action of
        // that column.
        column.setOnClickListener { onClick() }
    }
}
