package com.zendelix.showcase.search.filter

import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

/**
 * A narrowing of a result list the user picked in the filter panel.
 */
abstract class SearchFilter {

    /** The list to show with this filter applied to [current]. */
    abstract fun resolveDataSource(current: OoiDataSource?): OoiDataSource

    /** True when the filter narrows nothing. */
    abstract fun isEmpty(): Boolean
}
