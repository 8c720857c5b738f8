package com.zendelix.showcase.framework

import android.text.Editable
import android.text.TextWatcher

/** A [TextWatcher] that reports the whole text after every edit, at once (see [DelayedTextWatcher]). */
abstract class TextChangeListener : TextWatcher {

    abstract fun onTextChanged(editable: Editable)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) = onTextChanged(s)
}
