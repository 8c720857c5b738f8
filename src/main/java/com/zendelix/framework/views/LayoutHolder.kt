package com.zendelix.framework.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/** A layout's root view with typed look-ups of the views inside it. */
class LayoutHolder(containerView: View?) {

    val containerView: View = requireNotNull(containerView) { "LayoutHolder needs a view" }

    fun <T : View> findView(@IdRes id: Int): T = containerView.findViewById(id)

    /** The text field of the [FloatingLabelLayout] (or plain EditText) with this id. */
    fun findFloatingEditText(@IdRes id: Int): EditText? =
        when (val view = findView<View>(id)) {
            is FloatingLabelLayout -> view.editText
            is EditText -> view
            else -> null
        }

    companion object {
        @JvmStatic
        fun inflate(@LayoutRes layout: Int, inflater: LayoutInflater, container: ViewGroup?): LayoutHolder =
            LayoutHolder(inflater.inflate(layout, container, false))
    }
}
