/*
 * On each finger lift, turns the touch point into a compass angle around the view's centre. It
 * then toggles the sector at that angle in the inherited selection and reports a copy of the whole
 * selection.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.zendelix.sdk.objects.ooi.Exposition
import kotlin.math.atan2

/** An [ExpositionView] whose sectors toggle when tapped; each change goes to the [Listener]. */
class EditExpositionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ExpositionView(context, attrs) {

    interface Listener {
        fun onExpositionsChanged(expositions: Set<Exposition>)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val dx = event.x - width / 2.0
            val dy = event.y - height / 2.0
            // Clockwise from north: atan2 of east over north.
            val exposition = expositionAt(Math.toDegrees(atan2(dx, -dy)))
            showExpositions(listOf(exposition), exposition !in selected)
            listener?.onExpositionsChanged(selected.toSet())
            performClick()
        }
        // Returning true for every action, down included, keeps the gesture coming so that the up
        // event arrives.
        return true
    }

    override fun performClick() = super.performClick()
}
