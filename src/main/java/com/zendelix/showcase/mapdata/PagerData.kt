package com.zendelix.showcase.mapdata

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * A container class that holds [Pager] information about a collection of [Identifiable] items of [T].
 */
class PagerData<T : Identifiable>(val pager: Pager<T>, allElements: List<T>, currentPage: List<T>?) {

    val allElements: List<T>
    /**
     * May be null, unlike allElements; the init block stores both lists exactly as passed, without
     * copying them.
     */
    val currentPage: List<T>?

    init {
        this.allElements = allElements
        this.currentPage = currentPage
    }
}
