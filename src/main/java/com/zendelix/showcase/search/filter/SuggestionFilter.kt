package com.zendelix.showcase.search.filter

import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

/**
 * A filter suggestion of the panel. On a search it sets (active) or drops (inactive) the
 * suggestion's parameters in the search filter; on any other list it keeps the matching objects of
 * the list the panel was opened on ([original]).
 */
class SuggestionFilter(
    val suggestion: FilterSuggestion?,
    private val original: OoiDataSource?,
    private val matchingIds: List<String>,
) : SearchFilter() {

    override fun resolveDataSource(current: OoiDataSource?): OoiDataSource {
        val active = suggestion?.isActive == true
        if (current is FilterDataSource) {
            val builder = current.filter.newBuilder()
            suggestion?.parameters.orEmpty().forEach { builder.set(it.name, if (active) it.value else null) }
            return FilterDataSource(builder.build())
        }
        return if (active) IdListDataSource(matchingIds) else original ?: current ?: IdListDataSource(matchingIds)
    }

    override fun isEmpty() = suggestion == null || suggestion.parameters.isNullOrEmpty()
}
