package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.LastKnownLocations
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.TypeAheadRequester
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.InitialSuggestionsLiveData
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.search.RecentSearchSettings
import kotlin.math.min

class SuggestViewModel(application: Application) : AndroidViewModel(application),
    ContinuousRequester.Listener<List<Suggestion>?> {

    val progressLiveData: MutableLiveData<Boolean> = MutableLiveData()

    private val oa = OAX(application)

    private val typeAheadRequester = TypeAheadRequester(oa.search())

    private var initialSuggestionsLiveData = InitialSuggestionsLiveData(getApplication())

    private var suggestionsLiveData: BroadcastLiveData<SuggestData>? = null

    // Last query passed to onTypeAhead
    var latestQuery: String? = null
        private set

    // Don't show recently searched etc.
    var showOnlyTypeAheadSuggestions = false

    // Add a user location suggestion
    var showUserLocationSuggestion = false

    private val typeAheadSuggestions: MutableList<Suggestion> = mutableListOf()

    // Base query: its types restrict the suggestions, its coordinates are used as search location.
    var baseSuggestQuery: SuggestQuery? = null

    init {
        // Start with disabled
        progressLiveData.value = false
    }

    override fun onUpdate(typeAheadSuggestions: List<Suggestion>?) {
        updateValue(typeAheadSuggestions)
    }

    /**
     * Built once and cached, so baseSuggestQuery, showUserLocationSuggestion and
     * showOnlyTypeAheadSuggestions must be set before the first call. Until then
     * refreshSuggestions publishes nothing.
     */
    fun getSuggestionsLiveData(): LiveData<SuggestData> {

        if (suggestionsLiveData != null) {
            return suggestionsLiveData!!
        }

        val app = getApplication<Application>()

        // Restrict to selected types, default is all
        val types = baseSuggestQuery?.types?.toList() ?: Suggestion.Type.values().toList()
        initialSuggestionsLiveData =
            InitialSuggestionsLiveData(app, showUserLocationSuggestion, types)
        val mediatorLiveData = ReceiverMediatorLiveData<SuggestData>(app)
        // Without this source, the list only changes on type-ahead updates.
        if (!showOnlyTypeAheadSuggestions) {
            mediatorLiveData.addSource(initialSuggestionsLiveData) {
                refreshSuggestions()
            }
        }
        mediatorLiveData.start()
        suggestionsLiveData = mediatorLiveData
        return mediatorLiveData
    }

    /**
     * Storing suggestion to recent.
     *
     * @param suggestion The suggestion to store.
     */
    fun storeRecent(suggestion: Suggestion) {
        RecentSearchSettings.from(getApplication()).store(suggestion)
    }

    /**
     * Merges the bases suggestions (shortcuts, recent, ...) with type ahead suggestions (if any).
     */
    private fun refreshSuggestions() {

        var baseSuggestions: List<Suggestion> =
            if (showOnlyTypeAheadSuggestions) {
                // Empty if 'only type ahead' - can be used to suppress recent searches when searching
                mutableListOf()
            } else {
                // Recently searched
                RecentSearchSettings.from(getApplication()).recent()
            }

        val shortcuts = mutableListOf<Suggestion>()

        if (initialSuggestionsLiveData.value != null) {
            shortcuts.addAll(initialSuggestionsLiveData.value!!)
        }

        val suggestions: MutableList<Suggestion> = typeAheadSuggestions.toMutableList()

        if (suggestions.isEmpty()) {

            // Show some shortcuts
            suggestions.addAll(shortcuts)

        } else {

            // Caps the total at 10. For example, 6 type-ahead results leave room for at most 4
            // recent entries. Shortcuts and 10 or more results skip this trim.
            if (!showOnlyTypeAheadSuggestions && suggestions.size < 10) {
                baseSuggestions = baseSuggestions.subList(
                    0,
                    min(baseSuggestions.size, 10 - suggestions.size)
                )
            }
        }

        // A local copy allows the smart cast of the mutable property.
        val latestQueryLocal = latestQuery

        if (!latestQueryLocal.isNullOrEmpty()) {

            val searchTerms = mutableListOf<Suggestion>()
            val query = SearchSuggestion.builder()
                .title(latestQueryLocal)
                .build()
            if (!showOnlyTypeAheadSuggestions) {
                searchTerms.add(query)
            }

            val termsIterator = suggestions.iterator()
            while (termsIterator.hasNext()) {
                val termSuggestion = termsIterator.next()
                if (termSuggestion.type == Suggestion.Type.SEARCH) {
                    if (query.title == termSuggestion.title) {
                        // Remove duplicate text search
                        termsIterator.remove()
                    } else {
                        // Keep
                        searchTerms.add(termSuggestion)
                    }
                }
            }
            if (!showOnlyTypeAheadSuggestions) {
                // Inserted only after the loop, so the loop never compares the query with itself.
                suggestions.add(0, query)
            }
            // Drop the last search term if there are more than three
            if (searchTerms.size > 3) {
                suggestions.remove(searchTerms.last { true })
            }
        }

        // Sort by type, search terms first.
        suggestions.sortWith(SUGGESTION_COMPARATOR)

        // Headers must be computed before the base suggestions are appended, so that
        // suggestions.size is the index where the recent block starts. Passing the filtered list
        // means the recent header appears only if some recent entry survives the type filter.
        val preparedHeaders = prepareHeaders(
            getApplication(),
            suggestions,
            baseSuggestions.filter {
                // Apply query type restriction
                baseSuggestQuery?.types?.contains(it.type) ?: true
            },
        )
        suggestions.addAll(baseSuggestions.filter {
            // Apply query type restriction
            baseSuggestQuery?.types?.contains(it.type) ?: true
        })

        suggestionsLiveData?.value = SuggestData(
            suggestions,
            preparedHeaders
        )
    }

    fun onTypeAhead(query: String) {

        latestQuery = query

        // latestQuery is already "", so the refresh inside cancelTypeAhead adds no search-term
        // entry.
        if (query.isEmpty()) {
            // Immediately notify cancellation of search
            cancelTypeAhead()
            progressLiveData.setValue(false)
            return
        }

        // Refresh with non-type ahead results while waiting
        refreshSuggestions()

        val typeAheadQueryBuilder = baseSuggestQuery?.newBuilder() ?: SuggestQuery.builder()

        // Default to these types if query isn't more specific
        if (baseSuggestQuery?.types == null || baseSuggestQuery!!.types!!.isEmpty()) {
            val types = mutableSetOf(
                Suggestion.Type.POI,
                Suggestion.Type.HUT,
                Suggestion.Type.LODGING,
                Suggestion.Type.SKIRESORT,

                Suggestion.Type.LOCATION,
                Suggestion.Type.COORDINATE,
            )
            // Only enable type if supported
            if (getApplication<Application>().resources.getBoolean(R.bool.travel_guide__enabled)) {
                types.add(Suggestion.Type.REGION)
            }
            typeAheadQueryBuilder.types(types)
        }

        // Only the request is trimmed; latestQuery keeps the raw text used for the search-term
        // title.
        typeAheadQueryBuilder.query(query.trim())
        typeAheadQueryBuilder.count(10)

        var location: ApiLocation? = null

        // NaN coordinates count as missing and fall back to the last known user location.
        if (baseSuggestQuery?.latitude != null && !baseSuggestQuery!!.latitude!!.isNaN() &&
            baseSuggestQuery?.longitude != null && !baseSuggestQuery!!.longitude!!.isNaN()
        ) {
            // Use query location
            location = ApiLocation(baseSuggestQuery!!.latitude!!, baseSuggestQuery!!.longitude!!)
        } else {
            // No query location (e.g. global suggestion), use user location if available
            val coordinates = LastKnownLocations.getLastKnownLocation(getApplication())
            if (coordinates != null) {
                location = coordinates.toApiLocation()
            }
        }

        // The requester returns false if the query could not be started
        val illegalQuery = if (location != null && location.isValid) {
            !typeAheadRequester.query(
                typeAheadQueryBuilder.location(location.latitude, location.longitude).radius(20_000).build(),
                this
            )
        } else {
            !typeAheadRequester.query(
                typeAheadQueryBuilder.build(),
                this
            )
        }

        // Progress stays on only while a request is actually running.
        if (illegalQuery) {
            cancelTypeAhead()
            progressLiveData.value = false
        } else {
            progressLiveData.value = true
        }
    }

    fun cancelTypeAhead() {
        typeAheadRequester.cancel()
        typeAheadSuggestions.clear()
        refreshSuggestions()
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling stops further onUpdate callbacks to this cleared view model.
        typeAheadRequester.cancel()
        suggestionsLiveData?.stop()
    }

    fun updateValue(typeAheadSuggestions: List<Suggestion>?) {

        progressLiveData.value = false

        // Null leaves the previous results in place but still ends the progress indicator.
        if (typeAheadSuggestions == null) {
            return
        }

        this.typeAheadSuggestions.clear()
        this.typeAheadSuggestions.addAll(typeAheadSuggestions)
        refreshSuggestions()
    }

    override fun onError() {
        progressLiveData.value = false
        typeAheadSuggestions.clear()
    }

    private fun prepareHeaders(context: Context, suggestions: List<Suggestion>, recent: List<Suggestion>?): Map<Int, String> {

        var firstPosionSuggestion = Int.MAX_VALUE
        var firstSearchSuggestion = Int.MAX_VALUE

        // Find header positions
        for (i in suggestions.indices) {
            val suggestion = suggestions[i]

            // This index marks the first SEARCH entry and gets the search_suggestions header. The
            // one below marks the first non-SEARCH entry and gets results.
            if (suggestion.type == Suggestion.Type.SEARCH && i < firstPosionSuggestion) {
                firstPosionSuggestion = i
            }

            if (suggestion.type != Suggestion.Type.SEARCH && i < firstSearchSuggestion) {
                firstSearchSuggestion = i
            }
        }

        val preparedHeaders: MutableMap<Int, String> = LinkedHashMap()
        if (firstPosionSuggestion != Int.MAX_VALUE) {
            preparedHeaders[firstPosionSuggestion] = context.getString(R.string.search_suggestions)
        }
        if (firstSearchSuggestion != Int.MAX_VALUE) {
            preparedHeaders[firstSearchSuggestion] = context.getString(R.string.results)
        }
        if (!recent.isNullOrEmpty()) {
            // Key equals the first index after the sorted suggestions, where the appended recent
            // entries begin.
            preparedHeaders[suggestions.size] = context.getString(R.string.recently_searched)
        }

        return preparedHeaders
    }

    class SuggestData(val suggestions: List<Suggestion>,
                      val preparedHeaders: Map<Int, String>)

    companion object {

        private val SUGGESTION_COMPARATOR = Comparator { s1: Suggestion, s2: Suggestion ->
            rank(s1).compareTo(rank(s2))
        }

        /**
         * Lower ranks sort first: SEARCH is -1, the listed place types are 0, all other types are
         * 1.
         */
        private fun rank(suggestion: Suggestion): Int {
            return when (suggestion.type) {
                Suggestion.Type.SEARCH -> -1  // Search at first place
                Suggestion.Type.TOUR, Suggestion.Type.POI, Suggestion.Type.REGION,
                Suggestion.Type.LODGING, Suggestion.Type.SKIRESORT, Suggestion.Type.HUT,
                Suggestion.Type.LOCATION, Suggestion.Type.COORDINATE -> 0
                else -> 1
            }
        }
    }
}
