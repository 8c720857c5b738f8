/*
 * Backs a reorderable list of tour waypoints with a mutable list of snippets, and updateData ends
 * that list with one or two null placeholder rows that show hint texts instead of titles. Each
 * bound row wires its drag handle, title click and delete button to this shared list and to
 * callbacks set by the owner. Reordering runs through an ItemTouchHelper built by setDragEnabled:
 * the handle starts a drag, onMove swaps entries step by step, and clearView reports the overall
 * start and end positions once the drag ends. Deletion removes the entry here first, then informs
 * itemDeleteCallback.
 */
package com.zendelix.showcase.tourplanner

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import java.util.Collections

class SegmentsRecyclerViewAdapter : RecyclerView.Adapter<TourPlannerSegmentsFragment.SegmentsViewHolder>() {

    /**
     * Null entries are placeholders rather than segments; the drag code neither moves them nor
     * moves anything onto them.
     */
    private val segmentSnippets: MutableList<OoiSnippet?> = mutableListOf()

    /**
     * Non-null only while dragging is enabled; handle touches call startDrag on it, so with it
     * null a touch does nothing.
     */
    private var dragHelper: ItemTouchHelper? = null

    /**
     * Both callbacks receive the row's adapter position at click time and the segment captured
     * when the row was bound.
     */
    var itemDeleteCallback: ((position: Int, segment: OoiSnippet?) -> Unit)? = null
    var itemClickCallback: ((position: Int, segment: OoiSnippet?) -> Unit)? = null

    fun updateData(snippets: List<OoiSnippet>) {
        segmentSnippets.clear()
        segmentSnippets += snippets
        // A trailing placeholder follows the real entries, and with no snippets a second one is
        // added: [] becomes [null, null], [A] becomes [A, null].
        segmentSnippets += null
        if (segmentSnippets.size < 2) {
            segmentSnippets += null
        }
        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged()
    }

    fun setDragEnabled(recyclerView: RecyclerView?, enabled: Boolean, callback: ((from: Int, to: Int) -> Unit)? = null) {
        // With a null RecyclerView nothing happens and the current helper is kept.
        recyclerView?.let {
            if (enabled) {
                dragHelper = createItemTouchHelper(callback)
                dragHelper?.attachToRecyclerView(it)
            }
            else {
                // Detaching before dropping the reference stops the old helper from handling
                // touches on the list.
                dragHelper?.attachToRecyclerView(null)
                dragHelper = null
            }
        }
    }

    // Override mandatory abstract functions
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TourPlannerSegmentsFragment.SegmentsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_tour_planner_way_point, parent, false)

        return TourPlannerSegmentsFragment.SegmentsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return segmentSnippets.size
    }

    override fun onBindViewHolder(holder: TourPlannerSegmentsFragment.SegmentsViewHolder, position: Int) {
        val segment = segmentSnippets[position]

        // The handle is hidden on placeholder rows and when the list has a single row.
        holder.dragHandle?.visibility = if (itemCount > 1 && segment != null) View.VISIBLE else View.INVISIBLE
        holder.dragHandle?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Long-press dragging is disabled in the helper, so this touch is the only way
                    // a drag starts.
                    dragHelper?.startDrag(holder)
                }

                // Don't consume the event
                return false
            }
        })

        holder.textIndex?.text = TourPlannerViewModel.markerChar(position)
        holder.textSegment?.setOnClickListener {
            // adapterPosition is read at click time, so it reflects moves and removals since
            // binding, while segment stays the bound value.
            itemClickCallback?.invoke(holder.adapterPosition, segment)
        }

        holder.textIndex?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        if (segment != null) {
            holder.textSegment?.text = segment.title
        }
        else {
            // Position 0 is a placeholder only when there were no snippets; that row gets hint a,
            // every later placeholder gets hint b.
            if (position == 0) {
                holder.textSegment?.setText(R.string.tourplanner_list_hint_a)
            }
            else {
                holder.textSegment?.setText(R.string.tourplanner_list_hint_b)
            }
        }

        holder.deleteItem?.visibility = if (itemCount > 1 && segment != null) View.VISIBLE else View.INVISIBLE
        holder.deleteItem?.setOnClickListener {
            val removedPosition = holder.adapterPosition
            // NO_POSITION means the holder is no longer tied to a list entry, for example during
            // its removal, and removeAt(-1) would throw.
            if (removedPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            // The list shrinks before the callback runs, so the callback sees a list without the
            // removed entry.
            segmentSnippets.removeAt(removedPosition)
            notifyItemRemoved(removedPosition)
            itemDeleteCallback?.invoke(removedPosition, segment)
        }
    }

    private fun createItemTouchHelper(
        callback: ((from: Int, to: Int) -> Unit)?
    ): ItemTouchHelper {
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {

            // Per-drag state: the position of the first move and the latest target, cleared in
            // clearView.
            private var fromPosition: Int? = null
            private var toPosition: Int? = null

            override fun isLongPressDragEnabled(): Boolean {
                // We take care of starting the drag using the drag handle
                return false
            }

            override fun onMove(
                recyclerView: RecyclerView, viewHolderA: RecyclerView.ViewHolder, viewHolderB: RecyclerView.ViewHolder
            ): Boolean {
                // Don't move onto the trailing placeholder item
                if (segmentSnippets[viewHolderB.adapterPosition] == null) {
                    return false
                }

                if (fromPosition == null) {
                    fromPosition = viewHolderA.adapterPosition
                }
                toPosition = viewHolderB.adapterPosition

                // Moving down bubbles the dragged entry forward: from 1 to 3 swaps (1,2) then
                // (2,3), leaving it at 3; moving up mirrors this, from 3 to 1 swapping (3,2) then
                // (2,1).
                if (viewHolderA.adapterPosition < viewHolderB.adapterPosition) {
                    for (i in viewHolderA.adapterPosition until viewHolderB.adapterPosition) {
                        Collections.swap(segmentSnippets, i, i + 1)
                    }
                }
                else if (viewHolderA.adapterPosition >= viewHolderB.adapterPosition + 1) {
                    val tempTargetPosition = viewHolderB.adapterPosition + 1
                    for (i in viewHolderA.adapterPosition downTo tempTargetPosition) {
                        Collections.swap(segmentSnippets, i, i - 1)
                    }
                }

                notifyItemMoved(viewHolderA.adapterPosition, viewHolderB.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                // Not used here
            }

            override fun getMovementFlags(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Determine whether the item is draggable at the moment
                return if (viewHolder.adapterPosition >= 0
                    && viewHolder.adapterPosition < segmentSnippets.size
                    && segmentSnippets[viewHolder.adapterPosition] != null
                ) {
                    // Yields the UP and DOWN drag flags with no swipe; placeholders and positions
                    // outside the list, such as -1, get 0 and cannot be dragged.
                    super.getMovementFlags(recyclerView, viewHolder)
                }
                else {
                    0
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // The callback fires only when the drag ends at a different position from where it
                // started; either way the next drag starts afresh.
                if (fromPosition != null && toPosition != null) {
                    if (fromPosition != toPosition) {
                        // Dragging from 1 to 3 and back to 1 leaves from and to both 1, so no
                        // callback fires.
                        callback?.invoke(fromPosition!!, toPosition!!)
                    }
                    fromPosition = null
                    toPosition = null
                }
            }
        })
    }
}
