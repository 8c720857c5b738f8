package com.zendelix.showcase.framework

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * Reports a text field's text once typing pauses for [DELAY_MS]: each change restarts the wait.
 * [cancel] drops a pending report, [forceUpdate] delivers it at once.
 */
abstract class DelayedTextWatcher : TextWatcher {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Editable? = null
    private val report = Runnable { deliver() }

    abstract fun onTextChanged(editable: Editable)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        pending = s
        handler.removeCallbacks(report)
        handler.postDelayed(report, DELAY_MS)
    }

    fun cancel() {
        handler.removeCallbacks(report)
        pending = null
    }

    fun forceUpdate() {
        handler.removeCallbacks(report)
        deliver()
    }

    private fun deliver() {
        val text = pending ?: return
        pending = null
        onTextChanged(text)
    }

    companion object {
        const val DELAY_MS = 500L
    }
}
