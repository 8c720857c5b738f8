/*
 * Loads a sharing link for an object through the repository manager and exposes it as LiveData.
 * The first call to link builds, starts and caches the loader, and onCleared stops it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.api.livedata.OALiveData

class ShareOoiViewModel(application: Application) :
    AndroidViewModel(application) {

    private var shareable: OALiveData<ShareableObject>? = null

    /**
     * The id is used only on the first call. Later calls return the cached LiveData whatever id is
     * passed.
     */
    fun link(id: String) : LiveData<ShareableObject> {
        shareable?.let { shareable ->
            return shareable
        }

        val application: Application = getApplication()
        val localShareable =
            object : OALiveData<ShareableObject>(application) {
                // Each refresh starts an async load of the link for the captured id and sets the
                // result, which may be null, through setValue.
                public override fun forceRefresh() {
                    RepositoryManager.instance(this@ShareOoiViewModel.getApplication<Application>()).utils()
                        .loadSharingLink(id).async(object : ResultListener<ShareableObject> {
                            override fun onResult(value: ShareableObject?) {
                                setValue(value)
                            }
                        })
                }
            }

        localShareable.start()
        shareable = localShareable

        return localShareable
    }

    override fun onCleared() {
        super.onCleared()
        shareable?.stop()
    }

}
