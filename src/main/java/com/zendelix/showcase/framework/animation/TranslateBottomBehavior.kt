/*
 * CoordinatorLayout calls onDependentViewChanged each time a snackbar sibling moves or resizes,
 * and the child follows it. onDependentViewRemoved resets the offset once the snackbar is gone.
 */
package com.zendelix.showcase.framework.animation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar

/** Moves its view up while a snackbar shows below it, and back down when it goes. */
class TranslateBottomBehavior @JvmOverloads constructor(context: Context? = null, attrs: AttributeSet? = null) :
    CoordinatorLayout.Behavior<View>(context, attrs) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View) =
        dependency is Snackbar.SnackbarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // A 120 px snackbar still hidden at translationY 120 gives 0, and fully shown at 0 it
        // gives -120, lifting the child by the snackbar's height; minOf keeps the child from ever
        // moving down.
        child.translationY = minOf(0f, dependency.translationY - dependency.height)
        // True tells the layout that the child's position changed.
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        child.translationY = 0f
    }
}
