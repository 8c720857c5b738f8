package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Exposition

/** A compass rose of the eight expositions; the selected ones are filled. */
open class ExpositionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    protected val selected = mutableSetOf<Exposition>()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = ContextCompat.getColor(context, R.color.oa_white) }
    private val oval = RectF()

    /** Marks [expositions] as selected or not; the others keep their state. */
    fun showExpositions(expositions: Collection<Exposition>, selected: Boolean) {
        if (selected) this.selected.addAll(expositions) else this.selected.removeAll(expositions.toSet())
        invalidate()
    }

    fun clear() {
        selected.clear()
        invalidate()
    }

    /** The sector whose centre lies [angle] degrees clockwise from north. */
    protected fun expositionAt(angle: Double): Exposition = SECTORS[(((angle + 22.5) % 360 + 360) % 360 / 45).toInt()]

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        oval.set(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat())
        SECTORS.forEachIndexed { index, exposition ->
            fill.color = ContextCompat.getColor(context, if (exposition in selected) R.color.oa_black else R.color.oa_gray_e7)
            // Canvas angles start at east; north is -90.
            val start = index * 45f - 90f - 22.5f
            canvas.drawArc(oval, start, 45f, true, fill)
            canvas.drawArc(oval, start, 45f, true, stroke)
        }
    }

    private companion object {
        /** Clockwise from north. */
        val SECTORS = listOf(
            Exposition.NORTH, Exposition.NORTH_EAST, Exposition.EAST, Exposition.SOUTH_EAST,
            Exposition.SOUTH, Exposition.SOUTH_WEST, Exposition.WEST, Exposition.NORTH_WEST
        )
    }
}
