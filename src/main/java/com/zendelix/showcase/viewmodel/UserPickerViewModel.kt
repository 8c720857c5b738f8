/*
 * Runs a user search screen: each non-empty query goes to a type-ahead requester, whose results
 * come back through the listener callbacks, are copied into a local list and published as
 * suggestion data with headers. userSuggestions() lazily builds a mediator that, for each
 * published suggestion set, loads the full users for the suggested ids and emits both together.
 * getExistingUserIds() lazily loads the ids of followers. onCleared cancels the requester and
 * stops every live data built so far.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.UserTypeAheadRequester
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData
import kotlin.math.min

class UserPickerViewModel(application: Application) : AndroidViewModel(application),
    ContinuousRequester.Listener<List<UserSuggestion>> {

    private val oa = OAX(application)
    private val userTypeAheadRequester = UserTypeAheadRequester(oa.buddyBeacon())
    val progressLiveData = MutableLiveData<Boolean>().apply { value = false }

    //region Live Data

    private var userSuggestionLiveData: OALiveData<UserSuggestData>? = object : OALiveData<UserSuggestData>(application) {
        // Filled by the type-ahead results (updateValue), not loaded.
        override fun forceRefresh() {}
    }
    private var userLiveData: OALiveData<UserData>? = null
    private var existingUserIds: OALiveData<List<String>>? = null

    //endregion

    //region Type Ahead
    var latestQuery: String? = null
        private set

    private val typeAheadSuggestions = mutableListOf<UserSuggestion>()

    /**
     * An empty query cancels and clears the list. A false result from query means no search
     * started, so the list is also cleared. Otherwise progress stays true until onUpdate or
     * onError resets it.
     */
    fun onTypeAhead(query: String) {
        latestQuery = query
        if (query.isEmpty()) {
            cancelTypeAhead()
            progressLiveData.value = false
            return
        }
        val search = userTypeAheadRequester.query(
            UserSuggestQuery.builder().query(query.trim()).build(),
            this
        )
        if (!search) {
            cancelTypeAhead()
            progressLiveData.value = false
            return
        }

        progressLiveData.value = true
    }

    /**
     * Clearing before updateValue publishes an empty suggestion set with no headers, so observers
     * drop the old results.
     */
    fun cancelTypeAhead() {
        userTypeAheadRequester.cancel()
        typeAheadSuggestions.clear()
        updateValue()
    }

    /**
     * The mediator is cached after the first call, so every caller shares one instance, and null
     * suggestion values are skipped.
     */
    fun userSuggestions(): LiveData<UserData> {
        userLiveData?.let {
            return it
        }

        val uStatusLiveData = ReceiverMediatorLiveData<UserData>(getApplication())

        userSuggestionLiveData?.let { usd ->
            uStatusLiveData.addSource(usd) { result ->
                if (result == null) {
                    return@addSource
                }


                val ids = result.suggestions.map { it.id }

                // The lookup is asynchronous, and orEmpty turns a null user result into an empty
                // list while the suggestions are still emitted.
                uStatusLiveData.oa.contents().loadUsers(ids).async { users ->
                    uStatusLiveData.value = UserData(users.orEmpty(), result)
                }
            }
        }

        userLiveData = uStatusLiveData
        uStatusLiveData.start()
        return uStatusLiveData
    }

    /**
     * toList publishes a snapshot, so later clears of typeAheadSuggestions leave emitted data
     * unchanged. userLiveData first gets the suggestions with no users; the mediator's user load
     * replaces that value when it finishes.
     */
    private fun updateValue() {
        latestQuery?.isEmpty()

        val sug = typeAheadSuggestions.toList()
        val preparedHeaders = prepareHeaders(getApplication(), sug)
        val usd = UserSuggestData(sug, preparedHeaders)
        userSuggestionLiveData?.value = usd
        userLiveData?.value = UserData(listOf(), usd)
    }

    override fun onCleared() {
        super.onCleared()
        userTypeAheadRequester.cancel()
        userSuggestionLiveData?.stop()
        userLiveData?.stop()
        existingUserIds?.stop()
    }

    /**
     * A null update only stops the progress indicator and keeps the previous suggestions.
     */
    override fun onUpdate(update: List<UserSuggestion>?) {
        progressLiveData.value = false
        update ?: return
        typeAheadSuggestions.clear()
        typeAheadSuggestions.addAll(update)
        updateValue()
    }

    /**
     * On failure the list is emptied, so stale results from an earlier query are not shown.
     */
    override fun onError() {
        progressLiveData.value = false
        typeAheadSuggestions.clear()
        updateValue()
    }

    // Places a single "results" header at the first suggestion, if there is any
    private fun prepareHeaders(
        context: Context,
        suggestions: List<UserSuggestion>
    ): Map<Int, String> {
        // The fold yields the smallest index, which is 0 for any non-empty list. Three suggestions
        // fold 0, 1, 2 to 0, giving {0: results}, and an empty list stays at Int.MAX_VALUE, giving
        // no header.
        val minimumHeaderIndex = suggestions.foldIndexed(Int.MAX_VALUE) { index, acc, _ -> min(index, acc) }
        val result = mutableMapOf<Int, String>()
        if (minimumHeaderIndex != Int.MAX_VALUE) {
            result[minimumHeaderIndex] = context.getString(R.string.results)
        }
        return result
    }

    class UserData(val users: List<User>, val userSuggest: UserSuggestData)
    class UserSuggestData(
        val suggestions: List<UserSuggestion>,
        val preparedHeaders: Map<Int, String>
    )

    /**
     * Cached like userSuggestions. forceRefresh publishes the follower ids, or null when the
     * result or its data is null.
     */
    fun getExistingUserIds(): OALiveData<List<String>> {
        existingUserIds?.let {
            return it
        }
        val ld = object : OALiveData<List<String>>(getApplication()) {
            override fun forceRefresh() {
                oa.buddyBeacon().fetchFollowersList().async { result ->
                    val users = result?.data?.map { it.id }
                    value = users
                }
            }
        }
        ld.start()
        existingUserIds = ld
        return ld
    }
}
