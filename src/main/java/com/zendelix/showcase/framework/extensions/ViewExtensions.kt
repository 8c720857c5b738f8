package com.zendelix.showcase.framework.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** The direct children, in drawing order. */
fun ViewGroup.getChildViews(): List<View> = (0 until childCount).map { getChildAt(it) }

/** Makes a tool action view focusable, with the theme's ripple as background. */
fun View.setupView() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
    isFocusable = true
}

/** A copy of the bitmap with every opaque pixel painted in [color]. */
fun Bitmap.tint(color: Int): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val paint = Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
    Canvas(result).drawBitmap(this, 0f, 0f, paint)
    return result
}

/** A horizontally mirrored copy of the bitmap. */
fun Bitmap.flip(): Bitmap =
    Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { preScale(-1f, 1f) }, false)

/**
 * Delivers the next value to [observer] once and then stops observing; with an [owner] only while
 * it is active, without one at once.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner? = null, observer: Observer<in T>) {
    val once = object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            observer.onChanged(value)
        }
    }
    if (owner != null) observe(owner, once) else observeForever(once)
}
