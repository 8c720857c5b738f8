/*
 * A ReplacementSpan that draws its text range at a scaled size inside a filled rounded box, with
 * an optional stroked border and an optional leading dot. getSize measures the scaled text into
 * the shared bgRect and sets dotSize and additionalDotSpacing. draw reuses those values, so it
 * depends on getSize having run first for the same span. draw changes the paint's color, size and
 * alignment, and puts them back at the end.
 */
package com.zendelix.showcase.framework.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * Custom span for symbol labels (text).
 */
internal class LabelSpan : ReplacementSpan {
    private var backgroundColor = 0
    private var foregroundColor = 0

    /**
     * getSize fills this with the bounds of the scaled text, and draw reads only its width.
     */
    private var bgRect: Rect? = null

    private var horizontalPadding = 0f
    private var verticalPadding = 0f
    private var borderRadius = 0f

    /**
     * Multiplier applied to the paint's current text size, both when measuring and when drawing.
     */
    private var relativeSize = 0f

    /**
     * A value of -1 turns the dot off, and getSize then gives it zero size and no extra spacing.
     */
    private var dotColor = -1
    private var dotSize = 0f

    private var additionalDotSpacing = 0f

    /**
     * A borderColor of -1 skips the border, and a borderWidth of -1 leaves the paint's stroke
     * width as it is.
     */
    private var borderColor = -1
    private var borderWidth = -1f

    constructor(
        backgroundColor: Int, foregroundColor: Int, relativeSize: Float,
        horizontalPadding: Float, verticalPadding: Float, borderRadius: Float,
        dotColor: Int,
        borderColor: Int,
        borderWidth: Float
    ) {
        init(
            backgroundColor, foregroundColor, relativeSize,
            horizontalPadding, verticalPadding, borderRadius,
            dotColor,
            borderColor,
            borderWidth
        )
    }

    private fun init(
        bgColor: Int, fgColor: Int, relativeSize: Float,
        hPadding: Float, vPadding: Float, borderRadius: Float,
        dotColor: Int,
        borderColor: Int,
        borderWidth: Float
    ) {
        backgroundColor = bgColor
        foregroundColor = fgColor

        this.relativeSize = relativeSize
        bgRect = Rect()

        horizontalPadding = hPadding
        verticalPadding = vPadding
        this.borderRadius = borderRadius

        this.dotColor = dotColor

        this.borderColor = borderColor
        this.borderWidth = borderWidth
    }

    override fun getSize(
        paint: Paint, text: CharSequence, start: Int, end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val currentTextSize = paint.textSize
        val newTextSize = currentTextSize * relativeSize

        // With textSize 40 and relativeSize 0.5, newTextSize is 20, dotSize is 12 and the extra
        // spacing is 18.
        dotSize = if (dotColor != -1) newTextSize * 0.6f else 0f
        additionalDotSpacing = dotSize * 1.5f

        // The text size is changed only to measure the text and is restored straight away, so
        // later users of the paint see the original size.
        paint.textSize = newTextSize
        paint.getTextBounds(text.toString(), start, end, bgRect)
        paint.textSize = currentTextSize

        // Width is the text bounds plus padding on both sides plus the dot spacing, for example 50
        // + 2×8 + 18 = 84.
        return bgRect?.let {
            (it.width() + 2 * horizontalPadding + additionalDotSpacing).roundToInt()
        } ?: 0
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val currentTextSize = paint.textSize
        val newTextSize = currentTextSize * relativeSize

        val origAlign = paint.textAlign
        val origColor = paint.color

        paint.color = backgroundColor

        // The box runs vPadding beyond each half of this height, so its total height is
        // currentTextSize + vPadding, for example 40 + 4 = 44.
        val textBoxHeight = currentTextSize - verticalPadding

        // Position the center vertically
        val middle = top + ((bottom - top) / 2f).roundToInt()

        bgRect?.let {
            val rect = RectF(
                x,
                middle.toFloat() - textBoxHeight / 2f - verticalPadding,
                it.width() + 2 * horizontalPadding + x + additionalDotSpacing,
                middle.toFloat() + textBoxHeight / 2f + verticalPadding
            )
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint)

            // Border
            if (borderColor != -1) {
                // When borderWidth is -1, the border uses whatever stroke width the paint already
                // has.
                if (borderWidth != -1f) {
                    paint.strokeWidth = borderWidth
                }
                paint.style = Paint.Style.STROKE
                paint.color = borderColor
                canvas.drawRect(rect, paint)
                // Restore
                paint.color = backgroundColor
                paint.style = Paint.Style.FILL
            }

            // Dot
            if (dotColor != -1) {
                paint.color = dotColor
                // The dot is inset from the left edge by verticalPadding and sits near the text
                // baseline.
                canvas.drawCircle(
                    x + verticalPadding + dotSize / 2f,
                    middle + newTextSize / 2f - verticalPadding / 2f - dotSize / 2f,
                    dotSize / 2f,
                    paint
                )
            }

            paint.textSize = newTextSize
            paint.textAlign = Paint.Align.CENTER
            paint.color = foregroundColor

            // Because the alignment is CENTER, this point is the text's middle, shifted right by
            // the padding and the full dot spacing.
            val xPos = x + (it.width() / 2f) + horizontalPadding + additionalDotSpacing
            // This baseline is an estimate that places the scaled text roughly centered on the
            // box's middle.
            val yPos = middle + newTextSize / 2 - verticalPadding / 2

            canvas.drawText(
                text.subSequence(start, end).toString(),
                xPos,
                yPos.toFloat(),
                paint
            )

            paint.textSize = currentTextSize
            paint.textAlign = origAlign
            paint.color = origColor
        }
    }
}
