/*
 * Keeps the tree in TreeItem objects whose selected flags are changed in place and saved with the
 * fragment state. setItems, setQuery and every row click end in render, which removes all rows and
 * rebuilds the visible ones from the flags, so the row views keep no state of their own. Before
 * the view exists or after it is destroyed, render does nothing, and the rows are built later in
 * onCreateView.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import com.zendelix.framework.utils.DisplayUtils

/**
 * A list of selectable items, children indented under their parent. With single select, choosing
 * an item clears the others. Each change goes to the bound [TreePickerCallback] with all selected
 * items. [setQuery] shows only items whose title contains the query (and their parents).
 */
class TreePickerFragment : BaseFragment() {

    interface TreePickerCallback {
        fun onChildSelectionChanged(item: TreeItem, selected: Boolean, selectedItems: List<TreeItem>)
    }

    /** An entry: its [title], the [key] it stands for, an optional [subtitle] and icon (-1 none), and its children. */
    class TreeItem(
        val title: String,
        val key: String,
        val subtitle: String?,
        val iconRes: Int,
        val children: List<TreeItem>?,
    ) : Parcelable {

        var selected = false

        override fun toString() = title

        /**
         * The field order here must match the reads in CREATOR. selected is written last because
         * the constructor does not take it.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(key)
            dest.writeString(subtitle)
            dest.writeInt(iconRes)
            // Children are written with the same Creator, so the whole subtree is parcelled
            // recursively; a null list reads back as null.
            dest.writeTypedList(children)
            dest.writeInt(if (selected) 1 else 0)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TreeItem> {
                // A null title or key reads back as an empty string, while the subtitle stays
                // nullable.
                override fun createFromParcel(source: Parcel) = TreeItem(
                    source.readString().orEmpty(), source.readString().orEmpty(), source.readString(), source.readInt(),
                    source.createTypedArrayList(this)
                ).apply { selected = source.readInt() == 1 }

                override fun newArray(size: Int) = arrayOfNulls<TreeItem>(size)
            }
        }
    }

    @FragmentBinding
    private var callback: TreePickerCallback? = null

    private var items: List<TreeItem> = emptyList()
    private var query: String? = null
    private var list: LinearLayout? = null

    /**
     * Missing arguments count as multi-select.
     */
    private val singleSelect get() = arguments?.getBoolean(ARG_SINGLE_SELECT) == true

    fun setItems(items: List<TreeItem>?) {
        this.items = items.orEmpty()
        render()
    }

    fun setQuery(query: String?) {
        // A blank query is stored as null, which shows every item.
        this.query = query?.trim()?.takeIf { it.isNotEmpty() }
        render()
    }

    /** Every selected item, children included, in list order. */
    fun getSelectedItems(): List<TreeItem> = flatten(items).filter { it.selected }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored items carry their selected flags from the parcel.
        savedInstanceState?.getParcelableArrayList<TreeItem>(STATE_ITEMS)?.let { items = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        this.list = list
        render()
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The list is copied into an ArrayList because the bundle stores only that list type.
        outState.putParcelableArrayList(STATE_ITEMS, ArrayList(items))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the layout makes later render calls do nothing until the view is created again.
        list = null
    }

    private fun flatten(items: List<TreeItem>): List<TreeItem> = items.flatMap { listOf(it) + flatten(it.children.orEmpty()) }

    private fun matches(item: TreeItem): Boolean {
        // Example: the query "lake" keeps a parent titled "Water" whose child is "Lake trail", and
        // its sibling "River" is dropped when the children are filtered.
        val query = query ?: return true
        return item.title.contains(query, ignoreCase = true) || item.children.orEmpty().any { matches(it) }
    }

    private fun render() {
        val list = list ?: return
        list.removeAllViews()
        addRows(list, items, 0)
    }

    private fun addRows(list: LinearLayout, items: List<TreeItem>, depth: Int) {
        val context = list.context
        val padding = DisplayUtils.dpToPx(context, 16)
        // The radio button's drawable is removed only in single-select mode; check boxes always
        // keep theirs.
        val hideButton = singleSelect && arguments?.getBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO) == true
        // Filtering applies only to the rows, so getSelectedItems can still report selected items
        // that the query hides.
        for (item in items.filter { matches(it) }) {
            val row: CompoundButton = if (singleSelect) RadioButton(context) else CheckBox(context)
            row.text = if (item.subtitle == null) item.title else "${item.title}\n${item.subtitle}"
            row.isChecked = item.selected
            if (item.iconRes != -1) row.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, item.iconRes, 0)
            if (hideButton) row.buttonDrawable = null
            // Each level indents by a further 16dp: top items start at 16dp and their children at
            // 32dp.
            row.setPaddingRelative(padding * (depth + 1), padding / 2, padding, padding / 2)
            // In single-select mode a tap always selects, so tapping the chosen item again keeps
            // it selected; check boxes toggle.
            row.setOnClickListener { select(item, if (singleSelect) true else !item.selected) }
            list.addView(row)
            // Children are shown when the expanded flag is absent. A set query expands every
            // level, so matching children are visible.
            if (arguments?.getBoolean(ARG_EXPANDED) != false || query != null) addRows(list, item.children.orEmpty(), depth + 1)
        }
    }

    private fun select(item: TreeItem, selected: Boolean) {
        // Every flag is cleared first, so only the tapped item is left selected.
        if (singleSelect) flatten(items).forEach { it.selected = false }
        item.selected = selected
        render()
        // The callback receives the list after render, built from all items regardless of the
        // query.
        callback?.onChildSelectionChanged(item, selected, getSelectedItems())
    }

    companion object {
        private const val ARG_SINGLE_SELECT = "single_select"
        private const val ARG_EXPANDED = "expanded"
        private const val ARG_HIDE_SINGLE_SELECTION_RADIO = "hide_single_selection_radio_button"
        private const val STATE_ITEMS = "items"

        /** [expanded] false shows only the top level until a query is set. */
        @JvmStatic
        fun newInstance(singleSelect: Boolean, expanded: Boolean, hideSingleSelectionRadio: Boolean) = TreePickerFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SINGLE_SELECT, singleSelect)
                putBoolean(ARG_EXPANDED, expanded)
                putBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO, hideSingleSelectionRadio)
            }
        }
    }
}
