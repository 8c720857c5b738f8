package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.buddybeacon.BuddyBeaconApi
import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.Suggestion
import java.util.function.Predicate

/**
 * Runs one query after another as the input changes (typing, moving the map): a new query
 * cancels the running one, and only the answer to the latest query reaches the listener.
 */
abstract class ContinuousRequester<Q, R> {

    interface Listener<in R> {
        fun onUpdate(update: R?)
        fun onError()
    }

    private var running: BaseRequest<R>? = null
    private var lastQuery: Q? = null

    /** The request for [query]; null when the query cannot be asked (e.g. no text). */
    protected abstract fun request(query: Q): BaseRequest<R>?

    /** Starts [query]; false when it cannot be asked, and the running one then goes on. */
    fun query(query: Q, listener: Listener<R>): Boolean = query(query, { true }, listener)

    /**
     * Starts [query] only when [condition] holds for the query asked last (null before the first);
     * false when it is not started.
     */
    fun query(query: Q, condition: Predicate<Q?>, listener: Listener<R>): Boolean {
        if (!condition.test(lastQuery)) return false
        val request = request(query) ?: return false
        cancel()
        lastQuery = query
        running = request
        request.async { result ->
            if (running === request) {
                running = null
                if (result == null) listener.onError() else listener.onUpdate(result)
            }
        }
        return true
    }

    fun cancel() {
        running?.cancel()
        running = null
    }
}

/** Suggestions for the text typed so far; a query without text is not asked. */
class TypeAheadRequester(private val search: SearchApi) : ContinuousRequester<SuggestQuery, List<Suggestion>>() {
    override fun request(query: SuggestQuery) = if (query.query.isNullOrBlank()) null else search.suggest(query)
}

/** Users whose name starts with the text typed so far; a query without text is not asked. */
class UserTypeAheadRequester(private val buddyBeacon: BuddyBeaconApi) : ContinuousRequester<UserSuggestQuery, List<UserSuggestion>>() {
    override fun request(query: UserSuggestQuery) = if (query.query.isBlank()) null else buddyBeacon.suggestUsers(query)
}

/** The regions in the visible part of the map; a query without a valid bounding box is not asked. */
class RegionsRequester(private val search: SearchApi) : ContinuousRequester<RegionsQuery, List<GeoRegion>>() {
    override fun request(query: RegionsQuery) = if (query.boundingBox?.isValid != true) null else search.regions(query)
}
