/*
 * Lets the user pick a suggestion while typing. A SearchFragment on top passes each changed or
 * submitted query to a SuggestFragment below it, and the suggest list reports its type-ahead work
 * back to the field's progress indicator. Picking an object, a coordinate or a location goes to
 * the bound Listener. Picking a plain text suggestion writes it back into the field and queries
 * again, so the user keeps refining. newInstance stores the query, the hint and two flags, which
 * onCreateView reads only when it first creates both children.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.search.SearchFragment
import com.zendelix.showcase.search.SuggestFragment

/**
 * Picks a place or object by typing: a search field above the suggestions of the query. A picked
 * place goes to the module below; a text suggestion becomes the new search text.
 */
class SuggestPickerModuleFragment : ModuleFragment(), SearchFragment.Listener, SuggestFragment.Listener {

    /**
     * Receives the three kinds of pick that end the choice; text suggestions never reach it.
     */
    interface Listener {
        fun onOoiSuggestionPicked(fragment: SuggestPickerModuleFragment, suggestion: OoiSuggestion)
        fun onCoordinateSuggestionPicked(fragment: SuggestPickerModuleFragment, suggestion: CoordinateSuggestion)
        fun onLocationSuggestionPicked(fragment: SuggestPickerModuleFragment, suggestion: LocationSuggestion)
    }

    /**
     * Nothing in this class assigns it; it carries the base fragment's binding annotation. While
     * it is null, the ?. calls below drop every pick.
     */
    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Both getters look the child up on each access, so a restored child is found and one that is
     * gone gives null rather than an old reference.
     */
    private val searchFragment get() = childFragmentManager.findFragmentByTag(TAG_SEARCH) as? SearchFragment
    private val suggestFragment get() = childFragmentManager.findFragmentByTag(TAG_SUGGEST) as? SuggestFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_suggest_picker, container, false)
        // Both children are added in one transaction, so the search tag alone tells whether a
        // restored state already holds them. commitNow makes them findable by the getters at once.
        if (childFragmentManager.findFragmentByTag(TAG_SEARCH) == null) {
            val args = requireArguments()
            // newInstance leaves this key out when it was given no query.
            val query = BundleUtils.getSuggestQuery(args, ARG_QUERY)
            childFragmentManager.beginTransaction()
                .add(R.id.suggest_picker_search, SearchFragment.newInstance(args.getString(ARG_HINT), true), TAG_SEARCH)
                .add(R.id.suggest_picker_list, SuggestFragment.newInstance(query, args.getBoolean(ARG_ONLY_TYPE_AHEAD), args.getBoolean(ARG_USER_LOCATION)), TAG_SUGGEST)
                .commitNow()
        }
        onViewAttached(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the field is expanded again when the user returns to this
        // screen.
        searchFragment?.expandToolbar()
    }

    override fun onPause() {
        // the field lets go of its focus here: taken with the view, it would pass to the module's own search field below
        view?.findFocus()?.clearFocus()
        super.onPause()
    }

    override fun onAction(fragment: SearchFragment, action: SearchFragment.Action) {
        // Only the menu action leaves the picker; other actions are ignored.
        if (action == SearchFragment.Action.MENU) navigateBack()
    }

    override fun onQueryTextChange(fragment: SearchFragment, query: String) {
        suggestFragment?.setQuery(query)
    }

    override fun onQueryTextSubmit(fragment: SearchFragment, query: String) {
        // A submit only re-queries the list, as a text change does; nothing is picked.
        suggestFragment?.setQuery(query)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        listener?.onLocationSuggestionPicked(this, suggestion)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        listener?.onCoordinateSuggestionPicked(this, suggestion)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        // The field and the list both get the title, so the shown text matches the suggestions
        // listed for it.
        searchFragment?.setQueryText(suggestion.title)
        suggestFragment?.setQuery(suggestion.title)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        listener?.onOoiSuggestionPicked(this, suggestion)
    }

    override fun onTypeAhead(fragment: SuggestFragment, busy: Boolean) {
        // The field's progress indicator follows the list's type-ahead work.
        searchFragment?.setProgressVisible(busy)
    }

    companion object {
        private const val TAG_SEARCH = "suggest_picker_search"
        private const val TAG_SUGGEST = "suggest_picker_list"
        private const val ARG_QUERY = "suggest_query"
        private const val ARG_HINT = "hint"
        private const val ARG_ONLY_TYPE_AHEAD = "only_type_ahead"
        private const val ARG_USER_LOCATION = "user_location"

        @JvmStatic
        fun newInstance(query: SuggestQuery?, hint: String?, onlyTypeAhead: Boolean, showUserLocation: Boolean) = SuggestPickerModuleFragment().apply {
            arguments = Bundle().apply {
                if (query != null) BundleUtils.put(this, ARG_QUERY, query)
                putString(ARG_HINT, hint)
                putBoolean(ARG_ONLY_TYPE_AHEAD, onlyTypeAhead)
                putBoolean(ARG_USER_LOCATION, showUserLocation)
            }
        }
    }
}
