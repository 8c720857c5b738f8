package com.zendelix.framework.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * A row that opens a choice: an optional start image, the title ([text], android:text) and under
 * it the current choice ([subText]), optionally a value ([valueText]) and an icon at the end, then
 * a divider line. Clicks go to the row, so a listener's view has this button as its parent.
 */
open class SelectionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val row = LinearLayout(context)
    private val startImage = ImageView(context)
    private val titleView = TextView(context)
    private val subTextView = TextView(context)
    private val valueTextView = TextView(context)
    private val endIcon = ImageView(context)
    private val divider = View(context)

    init {
        orientation = VERTICAL
        val padding = dp(16)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(padding, dp(12), padding, dp(12))
        row.isClickable = true
        startImage.visibility = GONE
        row.addView(startImage, LayoutParams(dp(24), dp(24)).apply { marginEnd = padding })
        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        subTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        subTextView.visibility = GONE
        texts.addView(titleView)
        texts.addView(subTextView)
        row.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        valueTextView.visibility = GONE
        row.addView(valueTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = padding })
        endIcon.visibility = GONE
        row.addView(endIcon, LayoutParams(dp(24), dp(24)).apply { marginStart = padding })
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
            titleView.text = a.getText(0)
            a.recycle()
        }
    }

    var text: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    /** The current choice under the title; hidden while empty. */
    var subText: CharSequence?
        get() = subTextView.text
        set(value) {
            subTextView.text = value
            subTextView.visibility = if (value.isNullOrEmpty()) GONE else VISIBLE
        }

    /** A value at the row's end (e.g. "12 km" after the title "Distance"); hidden while empty. */
    var valueText: CharSequence?
        get() = valueTextView.text
        set(value) {
            valueTextView.text = value
            valueTextView.visibility = if (value.isNullOrEmpty()) GONE else VISIBLE
        }

    /** An icon at the row's very end with its own click listener (e.g. an info button). */
    fun setEndIcon(@DrawableRes resId: Int, listener: OnClickListener?) {
        endIcon.setImageResource(resId)
        endIcon.setOnClickListener(listener)
        endIcon.visibility = VISIBLE
    }

    var dividerColor: Drawable?
        get() = divider.background
        set(value) {
            divider.background = value
        }

    fun setStartImage(@DrawableRes resId: Int) {
        startImage.setImageResource(resId)
        startImage.visibility = VISIBLE
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        row.setOnClickListener(listener)
    }

    /** Makes the row plain text: no click and no touch feedback. */
    fun disableClick() {
        row.setOnClickListener(null)
        row.isClickable = false
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        row.isEnabled = enabled
        titleView.isEnabled = enabled
        subTextView.isEnabled = enabled
        valueTextView.isEnabled = enabled
        endIcon.isEnabled = enabled
    }

    private fun dp(value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
