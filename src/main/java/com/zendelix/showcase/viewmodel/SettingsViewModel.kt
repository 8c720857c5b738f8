/*
 * Runs a full resync by clearing the SDK cache and the cached user map settings, resetting the
 * repository manager and then requesting a forced community sync. The instance method runs this
 * work through the SDK's async block and reports progress through resync.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.livedata.UserMapsLiveData

/**
 * Holds and manages any one time processes, data and states regarding the settings.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    val oa: OAX = OAX(application)

    /**
     * This is null before the first triggerResync, true while a resync runs, and false once the
     * listener reports completion.
     */
    private val _resync: MutableLiveData<Boolean?> = MutableLiveData(null)

    companion object {
        // It is static, so callers without a view model can use it, and it builds its own OAX
        // instead of using the oa field.
        fun triggerResync(application: Application) {
            val repositoryManager = RepositoryManager.instance(application)

            val oa = OAX(application)
            oa.clearCache()
            UserMapsLiveData.getInstance(application).clearUserCacheSettings()
            repositoryManager.reset()
            repositoryManager.requestCommunitySync(SyncTrigger.FORCED)
        }
    }

    val resync: LiveData<Boolean?>
        get() = _resync

    /**
     * LiveData only lets you assign value directly on the main thread, so call this from there.
     */
    fun triggerResync() {
        _resync.value = true
        oa.util().block(Runnable {
            triggerResync(getApplication())
        }).async(object : ResultListener<Void?> {
            override fun onResult(result: Void?) {
                _resync.value = false
            }
        })
    }

}
