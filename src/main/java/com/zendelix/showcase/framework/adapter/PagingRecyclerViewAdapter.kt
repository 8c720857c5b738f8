/*
 * Keeps the rows in a private list and routes RecyclerView's callbacks to the subclass hooks. The
 * view type comes from getItemType of the item, creation from newViewHolder, and binding from
 * bindData with the item at the bound position.
 */
package com.zendelix.showcase.framework.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.framework.BaseFragment

/** An adapter over a list that grows page by page: [addItems] appends, [clearItems] empties it. */
abstract class PagingRecyclerViewAdapter<T>(protected val fragment: BaseFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<T>()

    fun addItems(newItems: List<T>) {
        // The start is read before appending, so with 10 items and 5 new ones the notification
        // covers positions 10 to 14.
        val start = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }

    fun clearItems() {
        items.clear()
        // Reports a whole change instead of a removed range; the old count is gone once the list
        // is cleared.
        notifyDataSetChanged()
    }

    /**
     * Throws for a position outside 0 until getItemCount().
     */
    fun getItem(position: Int): T = items[position]

    protected abstract fun newViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    protected abstract fun bindData(data: T, viewHolder: RecyclerView.ViewHolder)

    protected abstract fun getItemType(data: T): Int

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = getItemType(items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = newViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindData(items[position], holder)
}
