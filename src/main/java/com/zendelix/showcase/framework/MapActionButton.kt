package com.zendelix.showcase.framework

import android.view.View

/** A map button whose taps and long presses are handed to the map as [Listener] actions. */
object MapActionButton {

    /** One press of the button; the map acts on it (a long press or a tap). */
    class Listener(val isLongPress: Boolean)

    fun interface ActionRequester {
        fun requestMapAction(action: Listener)
    }

    @JvmStatic
    fun bind(button: View, requester: ActionRequester) {
        button.setOnClickListener { requester.requestMapAction(Listener(false)) }
        button.setOnLongClickListener {
            requester.requestMapAction(Listener(true))
            true
        }
    }
}
