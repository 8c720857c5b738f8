/*
 * Loads snippets for a list of ids asynchronously through the SDK. It keeps one live data for the
 * most recent id list and returns that same live data when an equal list is requested again.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.api.livedata.OALiveData

class IdListSnippetsViewModel(application: Application) : AndroidViewModel(application) {

    private var snippetIds: List<String>? = null
    private var snippets: OALiveData<List<OoiSnippet>>? = null

    fun snippets(ids: List<String>): LiveData<List<OoiSnippet>> {
        // If the ids didn't change, we can just return the previous LiveData object.
        val snippetIds = snippetIds
        snippets?.let { livedata ->
            if (snippetIds != null && snippetIds == ids) {
                return livedata
            }
        }

        return object : OALiveData<List<OoiSnippet>>(getApplication()) {
            override fun forceRefresh() {
                oa
                    .contents()
                    .loadOoiSnippets(ids)
                    .async(object : ResultListener<List<OoiSnippet>> {
                        override fun onResult(result: List<OoiSnippet>?) {
                            // A null result is passed on to observers as null.
                            value = result
                        }
                    })
            }
        }.apply {
            start()
            this@IdListSnippetsViewModel.snippetIds = ids
            snippets = this
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Only the most recently created live data is stopped.
        snippets?.stop()
    }

    fun reload() {
        // Reloads with the ids captured when that live data was created; it does nothing before
        // the first call to snippets.
        snippets?.forceRefresh()
    }
}
