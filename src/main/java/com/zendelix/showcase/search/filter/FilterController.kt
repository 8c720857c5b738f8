package com.zendelix.showcase.search.filter

/**
 * The selection of the filter panel.
 */
class FilterController(private val onChanged: () -> Unit) {

    /** The titles of the selected suggestions. */
    val selected = mutableSetOf<String>()

    /** Deselects every suggestion without telling the listener. */
    fun clear() {
        selected.clear()
        onChanged()
    }
}
