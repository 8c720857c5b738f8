package com.zendelix.showcase.framework.animation

import android.animation.ValueAnimator
import android.view.View

/** Animates a view's padding; a side given as -1 keeps its current value. */
object PaddingAnimator {

    @JvmStatic
    fun animate(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        view ?: return
        val from = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        val to = intArrayOf(left, top, right, bottom).mapIndexed { i, value -> if (value == -1) from[i] else value }
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = view.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            addUpdateListener { animator ->
                val f = animator.animatedFraction
                val p = IntArray(4) { (from[it] + (to[it] - from[it]) * f).toInt() }
                view.setPadding(p[0], p[1], p[2], p[3])
            }
        }.start()
    }
}
