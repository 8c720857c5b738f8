/*
 * Draws text section headers above selected rows of a vertical RecyclerView. The headers map keys
 * adapter positions to captions. One inflated header view is shared by every header, so each use
 * first sets its text, measures it without size limits and lays it out to the row's width.
 * getItemOffsets reserves the header's measured height as top space for a keyed row, and onDraw
 * later paints the header into that space by translating the canvas to just above the row. Rows
 * whose position is absent from the map get neither an offset nor a header.
 */
package com.zendelix.showcase.framework.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.ScreenUtils
import androidx.core.view.children

class HeaderViewItemDecoration(val context: Context, private val headers: Map<Int, String>) :
    RecyclerView.ItemDecoration() {

    /**
     * Inflated without a parent, so it is never attached to the view hierarchy and is only drawn
     * by hand onto the RecyclerView canvas.
     */
    private val headerView: View = LayoutInflater.from(context)
        .inflate(R.layout.view_header, null, false)
    private val headerTextView: TextView = headerView.findViewById(R.id.header_caption)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        // The transparent background is applied on tablets before drawing and stays on the shared
        // view for every later draw.
        if (ScreenUtils.isTablet(context)) {
            headerView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_transparent))
        }

        // Headers are drawn only for a LinearLayoutManager in vertical orientation; another
        // orientation, or a layout manager that is not linear (the cast yields null), just logs a
        // debug message.
        when ((parent.layoutManager as? LinearLayoutManager)?.orientation) {
            RecyclerView.VERTICAL -> {
                parent.children.forEach { view ->
                    val pos = parent.getChildAdapterPosition(view)
                    if (headers.containsKey(pos)) {
                        headerTextView.text = headers[pos]

                        // It is necessary to measure, lay out and draw the header view
                        val widthSpec: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        val heightSpec: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        headerView.measure(widthSpec, heightSpec)
                        headerView.layout(0, 0, view.measuredWidth, headerView.measuredHeight)
                        // Saving and restoring keeps the translation from shifting whatever is
                        // drawn on the canvas after this header.
                        c.save()
                        // For example, a row whose top is at 300 px with a 48 px header draws the
                        // header from y 252 to 300, exactly the gap getItemOffsets reserved above
                        // that row.
                        c.translate(view.left.toFloat(), view.top.toFloat() - headerView.measuredHeight)
                        headerView.draw(c)
                        c.restore()
                    }
                }
            }
            else -> Logger.debug(HeaderViewItemDecoration::class.java.name, "Horizontal recyclerView not supported atm")
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val position = parent.getChildAdapterPosition(view)

        if (headers.containsKey(position)) {
            headerTextView.text = headers[position]

            // It is necessary to measure and lay out the header view to know its height
            val widthSpec: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            headerView.measure(widthSpec, heightSpec)
            headerView.layout(0, 0, view.measuredWidth, headerView.measuredHeight)

            // Set top offset for header
            outRect.top = headerView.measuredHeight
        }
    }
}
