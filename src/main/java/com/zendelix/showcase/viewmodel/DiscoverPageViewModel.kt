/*
 * Loads the project's discover page into one cached OALiveData and lets the UI ask for it again.
 * forceRefresh queries the SDK with default options, while forceLoad passes an UPDATE caching
 * policy, and both post their possibly null result as the value. tryRefresh and tryReload do
 * nothing until discoverPage has created the instance, and onCleared stops it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.DiscoverPage
import com.zendelix.showcase.api.livedata.OALiveData

/**
 * [ViewModel] for the app's discover page.
 */
class DiscoverPageViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Set by the first discoverPage call, and read by tryRefresh, tryReload and onCleared.
     */
    private var discoverPageData: OALiveData<DiscoverPage>? = null

    /**
     * Get the app's discover page.
     *
     * @see DiscoverPage
     */
    fun discoverPage(): LiveData<DiscoverPage> {
        discoverPageData?.let { return it }

        val application = getApplication<Application>()
        return object : OALiveData<DiscoverPage>(application, null) {
            override fun forceRefresh() {
                oa.project().discoverPage().async(object : ResultListener<DiscoverPage?> {
                    override fun onResult(result: DiscoverPage?) {
                        value = result
                    }
                })
            }

            // Same query as forceRefresh, but with a caching policy of UPDATE instead of the
            // defaults.
            override fun forceLoad() {
                val cachingOptions =
                    CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

                oa.project().discoverPage(cachingOptions).async(object : ResultListener<DiscoverPage?> {
                    override fun onResult(result: DiscoverPage?) {
                        value = result
                    }
                })
            }
        }
            .also { discoverPageData = it }
            .also { it.start() }
    }

    override fun onCleared() {
        super.onCleared()

        discoverPageData?.stop()
    }

    /**
     * Reloads the discover page.
     */
    fun tryRefresh() {
        // A no-op while discoverPage has not yet been called, because the field is still null.
        discoverPageData?.forceRefresh()
    }

    /**
     * Reloads the discover page with the [CachingOptions.Policy.UPDATE] caching policy.
     */
    fun tryReload() {
        discoverPageData?.forceLoad()
    }
}
