/*
 * Builds MAX_CLASSIFICATION equal-weight bars in init. setClassification clamps a value and
 * colours the bars below it dark and the rest light. A tap on a bar sets that bar's level and then
 * notifies the listener, whereas calling setClassification from code notifies no one.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.mountnpass.R

/** A rating from 0 to [MAX_CLASSIFICATION] shown as a row of bars; tapping bar n sets n. */
class ClassificationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface Listener {
        fun onClassificationChanged(newValue: Int)
    }

    private var listener: Listener? = null
    private var classification = 0

    init {
        orientation = HORIZONTAL
        val height = DisplayUtils.dpToPx(context, 12)
        val gap = DisplayUtils.dpToPx(context, 4)
        // Levels start at 1, so child index i stands for level i + 1 and is filled when i <
        // classification. For example, value 3 fills children 0, 1 and 2.
        for (level in 1..MAX_CLASSIFICATION) {
            addView(View(context).apply {
                contentDescription = level.toString()
                setOnClickListener {
                    setClassification(level)
                    listener?.onClassificationChanged(level)
                }
            }, LayoutParams(0, height, 1f).apply { marginEnd = gap; topMargin = gap; bottomMargin = gap })
        }
        // Paints every bar in the empty colour before any value is given.
        setClassification(0)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getClassification() = classification

    fun setClassification(value: Int) {
        // Clamping turns -2 into 0 and 9 into 6.
        classification = value.coerceIn(0, MAX_CLASSIFICATION)
        for (i in 0 until childCount) {
            getChildAt(i).setBackgroundColor(
                ContextCompat.getColor(context, if (i < classification) R.color.oa_black else R.color.oa_gray_e7)
            )
            getChildAt(i).isSelected = i < classification
        }
    }

    companion object {
        const val MAX_CLASSIFICATION = 6
    }
}
