/*
 * Combines a knowledge page snippet, looked up by name, with the current user into one LiveData of
 * pairs. loadKnowledgePage builds a mediator over a snippet source for that name and the user
 * source, and keeps both until a different name is requested. tryReload asks the snippet source to
 * load again with an update caching policy, and onCleared stops the held sources.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.api.livedata.OAMediatorLiveData
import com.zendelix.showcase.livedata.UserRepositoryLiveData

class KnowledgePageViewModel(application: Application) : AndroidViewModel(application) {

    private val userData = UserRepositoryLiveData.getInstance(application)
    private var knowledgePage: KnowledgePageLiveData? = null
    private var joinedData: OAMediatorLiveData<Pair<KnowledgePageSnippet?, User?>>? = null

    // Snippet updates are only forwarded once the user data has been delivered
    private var userLoaded = false

    fun loadKnowledgePage(name: String): LiveData<Pair<KnowledgePageSnippet?, User?>> {
        val knowledgePage = this.knowledgePage
        val joinedData = this.joinedData
        // The existing mediator is returned only when the name matches; any other name builds new
        // sources.
        if (knowledgePage != null && joinedData != null && knowledgePage.name == name) {
            return joinedData
        }

        // Stops the previous mediator before it is replaced.
        joinedData?.stop()

        val newKnowledgePage = KnowledgePageLiveData(getApplication(), name)
        this.knowledgePage = newKnowledgePage

        val newJoined = OAMediatorLiveData<Pair<KnowledgePageSnippet?, User?>>(getApplication())
        // Pairs each snippet with the user's latest value, but only after the user source has
        // emitted at least once.
        newJoined.addSource(newKnowledgePage) { snippet -> if (userLoaded) newJoined.setValue(Pair(snippet, userData.value)) }
        // A user emission sends a pair only when a snippet value already exists, so this path
        // never emits a null snippet.
        newJoined.addSource(userData) { user ->
            userLoaded = true
            if (this.knowledgePage?.value != null) newJoined.setValue(Pair(this.knowledgePage?.value, user))
        }
        newJoined.start()

        this.joinedData = newJoined

        return newJoined
    }

    fun tryReload() {
        knowledgePage?.forceRefresh()
    }

    override fun onCleared() {
        super.onCleared()
        knowledgePage?.stop()
        joinedData?.stop()
    }

    private class KnowledgePageLiveData(application: Application, val name: String) : OALiveData<KnowledgePageSnippet?>(application, null) {

        /**
         * Looks up the snippet with default caching options and sets the result asynchronously.
         */
        override fun forceLoad() {
            oa.platformData()
                    .lookupKnowledgePageSnippet(name)
                    .async { value -> setValue(value) }
        }

        /**
         * Performs the same lookup with the UPDATE caching policy; tryReload calls it.
         */
        override fun forceRefresh() {
            oa.platformData()
                    .lookupKnowledgePageSnippet(name, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                    .async { value -> setValue(value) }
        }
    }
}
