package com.zendelix.showcase.framework.animation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

/**
 * Shrinks the target away while the content below scrolls on (downwards) and grows it back when
 * it scrolls back; [setTarget] binds the view it scales, by default the view that carries it.
 */
class ScaleBehavior @JvmOverloads constructor(context: Context? = null, attrs: AttributeSet? = null) :
    CoordinatorLayout.Behavior<View>(context, attrs) {

    private var target: View? = null

    fun setTarget(view: View?) {
        target = view
        view?.animate()?.cancel()
        view?.scaleX = 1f
        view?.scaleY = 1f
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int, type: Int
    ) = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int, dyConsumed: Int,
        dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray
    ) {
        val view = this.target ?: child
        val scale = if (dyConsumed > 0) 0f else if (dyConsumed < 0) 1f else return
        if (view.scaleX != scale) view.animate().scaleX(scale).scaleY(scale).start()
    }
}
