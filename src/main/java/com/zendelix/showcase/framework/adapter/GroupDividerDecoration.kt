/*
 * Draws a divider in the gap under each row: getItemOffsets reserves height pixels below a row and
 * onDraw paints into that band. Both skip the last adapter position with the same test, so the
 * reserved space and the drawn line stay in step.
 */
package com.zendelix.showcase.framework.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.utils.DisplayUtils

/** A 1 dp line under every row but the last, starting with a short stroke in the accent colour. */
class GroupDividerDecoration(context: Context?, @ColorRes accentColor: Int, @ColorRes dividerColor: Int) :
    RecyclerView.ItemDecoration() {

    private val height = DisplayUtils.dpToPx(context, 1)
    private val accentWidth = DisplayUtils.dpToPx(context, 16)
    /**
     * Without a context both paints get colour 0, which is fully transparent, so the gap is kept
     * but no line shows.
     */
    private val accent = Paint().apply { color = if (context == null) 0 else ContextCompat.getColor(context, accentColor) }
    private val divider = Paint().apply { color = if (context == null) 0 else ContextCompat.getColor(context, dividerColor) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With 5 items, positions 0 to 3 get the bottom offset and position 4 gets none; an empty
        // list gives itemCount - 1 = -1, so no row qualifies.
        if (parent.getChildAdapterPosition(view) < state.itemCount - 1) outRect.bottom = height
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        parent.children.forEach { child ->
            if (parent.getChildAdapterPosition(child) >= state.itemCount - 1) return@forEach
            val top = child.bottom.toFloat()
            val left = child.left.toFloat()
            // At 2 px per dp, a row from x 0 to 720 gets the accent from 0 to 32 and the divider
            // from 32 to 720, each running from child.bottom down by height pixels.
            canvas.drawRect(left, top, left + accentWidth, top + height, accent)
            canvas.drawRect(left + accentWidth, top, child.right.toFloat(), top + height, divider)
        }
    }
}
