/*
 * Shows filter suggestions for a loaded result list and turns a tap on one into a SuggestionFilter
 * for the listener. setSuggestions groups the results by type and by primary region and pairs each
 * suggestion with the ids of the objects it covers. showSuggestions draws them as a row of labels
 * and highlights those whose title is in the FilterController selection. A tap clears that
 * selection, selects at most one title, redraws the row and reports a filter built on the first
 * data source the panel received.
 */
package com.zendelix.showcase.search.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.mapdata.PagerData

/**
 * The filter panel above a result list: a title and one suggestion per content type and per
 * region found in the results (when there are several). A tap selects or deselects a suggestion.
 */
class SearchFilterFragment : BaseFragment() {

    interface Listener {
        fun onFilterSuggestion(searchFilter: SearchFilter)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    private var original: OoiDataSource? = null
    /**
     * Each suggestion paired with the ids of the results it matches; only setSuggestions replaces
     * this list.
     */
    private var suggestions = listOf<Pair<FilterSuggestion, List<String>>>()
    private var row: LinearLayout? = null

    /**
     * Every change the controller reports redraws the row.
     */
    val controller = FilterController { showSuggestions() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_filter, container, false)
        TextViewUtils.setTextOrHide(view.findViewById<TextView>(R.id.search_filter_title), requireArguments().getString(ARG_TITLE))
        row = view.findViewById(R.id.search_filter_suggestions)
        showSuggestions()
        return view
    }

    /**
     * Builds the suggestions from the loaded results; the first list seen is the one a local
     * filter narrows.
     */
    fun setSuggestions(dataSource: OoiDataSource?, result: PagerData<OoiSnippet>) {
        // Only the first data source is kept, so later narrowed lists never replace the list an
        // inactive suggestion returns to.
        if (original == null) original = dataSource
        // While a suggestion is selected, the row keeps the suggestions built from the earlier
        // results instead of regrouping the narrowed ones.
        if (controller.selected.isNotEmpty()) return
        val snippets = result.allElements
        val byType = snippets.groupBy { it.type }
        val byRegion = snippets.filter { it.primaryRegion?.id != null }.groupBy { it.primaryRegion!!.id }
        // A grouping yields suggestions only when it has two or more groups: results of 3 huts and
        // 2 tours give two type suggestions, and results of a single type give none. Results
        // without a primary region id join no region group, and a region suggestion whose title is
        // null is titled with the region id.
        suggestions = (if (byType.size > 1) byType.map { (type, items) ->
            suggestion(type.mRawValue, FilterQuery.ParameterName.TYPE.mRawValue, type.mRawValue) to items.map { it.id }
        } else emptyList()) + (if (byRegion.size > 1) byRegion.map { (region, items) ->
            suggestion(items.first().primaryRegion.title ?: region, FilterQuery.ParameterName.REGIONS.mRawValue, region) to items.map { it.id }
        } else emptyList())
        showSuggestions()
    }

    private fun suggestion(title: String, name: String, value: String) = FilterSuggestion.builder().title(title)
        .parameters(listOf(Parameter.builder().name(name).value(value).build())).build()

    private fun showSuggestions() {
        // The row is null until onCreateView has run, and onCreateView then draws the stored
        // suggestions itself.
        val row = row ?: return
        row.removeAllViews()
        for ((suggestion, ids) in suggestions) {
            val selected = suggestion.title in controller.selected
            row.addView(TextView(requireContext()).apply {
                text = suggestion.title
                val padding = DisplayUtils.dpToPx(context, 8)
                setPadding(padding, padding / 2, padding, padding / 2)
                setBackgroundColor(ContextCompat.getColor(context, if (selected) R.color.customer_colors__group_b else R.color.oa_gray_background))
                // The tap passes the opposite of the current state, so tapping a highlighted
                // suggestion deselects it.
                setOnClickListener { select(suggestion, ids, !selected) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = DisplayUtils.dpToPx(context, 8)
            })
        }
    }

    private fun select(suggestion: FilterSuggestion, ids: List<String>, select: Boolean) {
        // Clearing first keeps at most one title selected.
        controller.selected.clear()
        if (select) controller.selected.add(suggestion.title)
        showSuggestions()
        // A deselection still reports a filter, marked inactive, so the listener can undo the
        // narrowing.
        listener?.onFilterSuggestion(SuggestionFilter(suggestion.newBuilder().isActive(select).build(), original, ids))
    }

    companion object {
        private const val ARG_LOCAL = "local_filter"
        private const val ARG_TITLE = "title"

        /**
         * @param localFilter whether the panel narrows a list that is no search
         */
        @JvmStatic
        fun newInstance(localFilter: Boolean, title: String?) = SearchFilterFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_LOCAL, localFilter)
                putString(ARG_TITLE, title)
            }
        }
    }
}
