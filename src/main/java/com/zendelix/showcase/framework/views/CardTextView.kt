package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView

/**
 * A floating card with an optional icon and a text, used as a map button. The state setters take
 * 0 to apply at once or another value to animate.
 */
class CardTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {

    private val imageView = ImageView(context).apply { visibility = GONE }
    private val textView = TextView(context).apply { gravity = Gravity.CENTER_VERTICAL; maxLines = 1 }

    init {
        val padding = (12 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, 0, padding, 0)
            addView(imageView)
            addView(textView)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setText(text: CharSequence?) { textView.text = text }
    fun setTextColor(color: Int) { textView.setTextColor(color) }
    fun setTypeface(typeface: Typeface?) { textView.typeface = typeface }
    fun setTextMaxWidth(maxWidth: Int) { textView.maxWidth = maxWidth }
    fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) { textView.setPadding(left, top, right, bottom) }

    fun setImageResource(@DrawableRes resId: Int) {
        imageView.setImageResource(resId)
        imageView.visibility = VISIBLE
    }

    /** Enables or disables the card, fading it when [animation] is not 0. */
    fun setState(animation: Int, enabled: Boolean) {
        isEnabled = enabled
        val alpha = if (enabled) 1f else 0.5f
        if (animation == 0) this.alpha = alpha else animate().alpha(alpha).start()
    }

    /** Shows or hides (GONE) the card, fading it when [animation] is not 0. */
    fun setVisibilityState(animation: Int, visible: Boolean) {
        animate().cancel()
        val shownAlpha = if (isEnabled) 1f else 0.5f
        if (animation == 0) {
            alpha = shownAlpha
            visibility = if (visible) VISIBLE else GONE
        } else if (visible) {
            if (visibility != VISIBLE) alpha = 0f
            visibility = VISIBLE
            animate().alpha(shownAlpha).start()
        } else {
            animate().alpha(0f).withEndAction { visibility = GONE; alpha = shownAlpha }.start()
        }
    }
}
