/*
 * The selection is held as tick indices, and pixel positions are computed from them at each draw
 * through xOf, so a resize keeps the selection. A touch down picks a thumb. Each move maps the
 * finger's x to the nearest tick through indexAt and goes through setThumbIndices, which calls the
 * listener when the indices change. Up or cancel releases the thumb. Style setters only store a
 * value and invalidate.
 */
package com.zendelix.framework.views.rangebar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A horizontal bar with [tickCount] ticks and two thumbs that snap to them; the part between the
 * thumbs is drawn as the connecting line. Dragging a thumb reports the new indices.
 */
class RangeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeWidth = 4f; color = 0xFFBBBBBB.toInt() }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeWidth = 4f; color = 0xFF3388FF.toInt() }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF333333.toInt() }
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Both thumb colors start as thumbPaint's color, so a pressed thumb looks unchanged until
     * setThumbColorPressed is called.
     */
    private var thumbColorNormal = thumbPaint.color
    private var thumbColorPressed = thumbPaint.color
    private var thumbRadius = 12f
    /**
     * Ticks are drawn only while this is above 0, so none show by default.
     */
    private var tickHeight = 0f
    private var leftPin: String? = null
    private var rightThumb: Bitmap? = null
    private var pins = true
    private var listener: OnRangeBarChangeListener? = null
    /**
     * Which thumb the current touch moves: NONE, LEFT or RIGHT. onDraw also reads it to give that
     * thumb the pressed color.
     */
    private var dragging = NONE

    var tickCount = 2
        private set
    var leftIndex = 0
        private set
    /**
     * These defaults match setTickCount(2): a two-tick bar with the thumbs at both ends.
     */
    var rightIndex = 1
        private set

    fun setOnRangeBarChangeListener(listener: OnRangeBarChangeListener?) { this.listener = listener }
    fun setBarColor(color: Int) { barPaint.color = color; invalidate() }
    fun setBarWeight(px: Int) { barPaint.strokeWidth = px.toFloat(); invalidate() }
    fun setConnectingLineColor(color: Int) { linePaint.color = color; invalidate() }
    fun setConnectingLineWeight(px: Int) { linePaint.strokeWidth = px.toFloat(); invalidate() }
    fun setTickHeight(px: Float) { tickHeight = px; invalidate() }
    fun setThumbColorNormal(color: Int) { thumbColorNormal = color; invalidate() }
    fun setThumbColorPressed(color: Int) { thumbColorPressed = color; invalidate() }
    fun setThumbRadius(px: Int) { thumbRadius = px.toFloat(); invalidate() }
    fun setRightThumb(bitmap: Bitmap?) { rightThumb = bitmap; invalidate() }

    /** A label on the left thumb: above it while pins are shown, else inside it. */
    fun setLeftPin(text: String?, color: Int) { leftPin = text; pinPaint.color = color; invalidate() }
    fun setPins(show: Boolean) { pins = show; invalidate() }

    /** At least two ticks; the thumbs move to both ends without a report. */
    fun setTickCount(count: Int) {
        // A count below 2 becomes 2, so tickCount - 1 in xOf and indexAt is never zero.
        tickCount = count.coerceAtLeast(2)
        leftIndex = 0
        rightIndex = tickCount - 1
        invalidate()
    }

    /** Indices outside 0..tickCount-1 or crossing each other are ignored. */
    fun setThumbIndices(left: Int, right: Int) {
        // Both thumbs may share a tick. A rejected call neither notifies nor redraws.
        if (left < 0 || right >= tickCount || left > right) return
        // Only a real change notifies, so many move events on one tick report once. The listener
        // runs before the redraw.
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left
            rightIndex = right
            listener?.onIndexChangeListener(this, left, right)
        }
        invalidate()
    }

    /**
     * The bar is inset by two thumb radii on each side, so the thumbs at the end ticks and their
     * labels stay inside the view.
     */
    private val barStart get() = paddingLeft + thumbRadius * 2
    private val barEnd get() = width - paddingRight - thumbRadius * 2
    /**
     * With tickCount 5, barStart 24 and barEnd 424, index 2 is at 24 + 400 * 2 / 4 = 224.
     */
    private fun xOf(index: Int) = barStart + (barEnd - barStart) * index / (tickCount - 1)
    /**
     * The inverse of xOf, rounded to the nearest tick and clamped: with the numbers above, x = 280
     * gives 256 / 400 * 4 = 2.56, so tick 3. A touch beyond either end gives 0 or 4.
     */
    private fun indexAt(x: Float) = ((x - barStart) / (barEnd - barStart) * (tickCount - 1)).roundToInt().coerceIn(0, tickCount - 1)

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(barStart, y, barEnd, y, barPaint)
        if (tickHeight > 0) for (i in 0 until tickCount) canvas.drawLine(xOf(i), y - tickHeight / 2, xOf(i), y + tickHeight / 2, barPaint)
        val left = xOf(leftIndex)
        val right = xOf(rightIndex)
        canvas.drawLine(left, y, right, y, linePaint)
        // thumbPaint is shared by both thumbs, so its color is set again before each one is drawn.
        thumbPaint.color = if (dragging == LEFT) thumbColorPressed else thumbColorNormal
        canvas.drawCircle(left, y, thumbRadius, thumbPaint)
        leftPin?.let {
            pinPaint.textSize = thumbRadius * 2
            // With pins the text baseline sits two radii above the bar. Without them, a larger
            // circle is drawn over the thumb and the text is roughly centred in it.
            val textY = if (pins) y - thumbRadius * 2 else y + pinPaint.textSize / 3
            if (!pins) canvas.drawCircle(left, y, thumbRadius * 1.5f, thumbPaint)
            canvas.drawText(it, left, textY, pinPaint)
        }
        val bitmap = rightThumb
        if (bitmap != null) {
            // The bitmap is centred on the right tick and gets no pressed color.
            canvas.drawBitmap(bitmap, right - bitmap.width / 2f, y - bitmap.height / 2f, null)
        } else {
            thumbPaint.color = if (dragging == RIGHT) thumbColorPressed else thumbColorNormal
            canvas.drawCircle(right, y, thumbRadius, thumbPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // On a shared tick, index 0 gives the right thumb, since only it can move.
                // Otherwise a touch right of the tick takes the right thumb and any other the
                // left. With separate ticks the nearer thumb wins, and a tie goes to the left.
                dragging = if (leftIndex == rightIndex) (if (rightIndex == 0 || event.x > xOf(rightIndex)) RIGHT else LEFT)
                else if (abs(event.x - xOf(leftIndex)) <= abs(event.x - xOf(rightIndex))) LEFT else RIGHT
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = indexAt(event.x)
                // Clamping keeps the left thumb from passing the right one, and the reverse. While
                // dragging is NONE, moves change nothing.
                if (dragging == LEFT) setThumbIndices(minOf(index, rightIndex), rightIndex)
                else if (dragging == RIGHT) setThumbIndices(leftIndex, maxOf(index, leftIndex))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = NONE
                // Redraws so the released thumb returns to its normal color.
                invalidate()
            }
        }
        // Every event is consumed while enabled, so the whole gesture stays with this view.
        return true
    }

    private companion object {
        const val NONE = 0
        const val LEFT = 1
        const val RIGHT = 2
    }
}
