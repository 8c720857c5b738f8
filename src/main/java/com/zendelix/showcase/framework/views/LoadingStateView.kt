/*
 * The state setter drives everything: it shows the spinner, the reload symbol and the message line
 * according to the state. It hides the whole view only in IDLE and makes it clickable only in the
 * two erroneous states. The click listener set in init checks the state again before it calls the
 * listener given to setOnReloadClickListener.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Stands over content while it loads: a spinner (BUSY), a reload prompt that calls the reload
 * listener when tapped (ERRONEOUS) or nothing (IDLE, the view is then gone). The *_MESSAGE states
 * add [message] under it.
 */
class LoadingStateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    enum class LoadingState { IDLE, BUSY, ERRONEOUS, IDLE_MESSAGE, BUSY_MESSAGE, ERRONEOUS_MESSAGE }

    private val progress = ProgressBar(context)
    private val reload = TextView(context).apply { text = "\u21BB"; textSize = 32f; gravity = Gravity.CENTER }
    private val messageView = TextView(context).apply { gravity = Gravity.CENTER }
    private var reloadListener: OnClickListener? = null

    init {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(progress)
            addView(reload)
            addView(messageView)
        }
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { if (isErroneous()) reloadListener?.onClick(it) }
    }

    var message: CharSequence?
        get() = messageView.text
        set(value) {
            messageView.text = value
        }

    var state: LoadingState = LoadingState.IDLE
        set(value) {
            field = value
            progress.visibility = if (value == LoadingState.BUSY || value == LoadingState.BUSY_MESSAGE) VISIBLE else GONE
            reload.visibility = if (isErroneous()) VISIBLE else GONE
            // Relies on the enum names: any state whose name ends in _MESSAGE shows the message,
            // so a new state must follow that naming.
            messageView.visibility = if (value.name.endsWith("_MESSAGE")) VISIBLE else GONE
            // IDLE_MESSAGE is not hidden; the view stays visible with only its message.
            visibility = if (value == LoadingState.IDLE) GONE else VISIBLE
            isClickable = isErroneous()
        }

    init {
        // A property initializer writes the field without running the custom setter. This call is
        // what hides the spinner, the reload symbol, the message and the view itself at start.
        state = LoadingState.IDLE
    }

    fun setOnReloadClickListener(listener: OnClickListener?) {
        reloadListener = listener
    }

    private fun isErroneous() = state == LoadingState.ERRONEOUS || state == LoadingState.ERRONEOUS_MESSAGE
}
