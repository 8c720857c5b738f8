/*
 * Serves a 3D flight URL as LiveData, loaded asynchronously through the SDK and held in one cached
 * instance until the view model is cleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.api.livedata.OALiveData

class Flight3DViewModel(application: Application) : AndroidViewModel(application) {

    private var flight3DUrl: OALiveData<String>? = null

    /**
     * Only the first call's id and virtualReality are used; every later call returns that same
     * cached instance whatever arguments it passes.
     */
    fun flight3DUrl(id: String, virtualReality: Boolean): LiveData<String> {
        val flight3DUrl = flight3DUrl
        if (flight3DUrl != null) {
            return flight3DUrl
        }

        return object : OALiveData<String>(getApplication(), null) {
            override fun forceRefresh() {
                // Each refresh requests the URL again and publishes the result, which may be null,
                // to observers.
                oa.projectX().flight3DUrl(id, virtualReality)
                    .async(object : ResultListener<String> {
                        override fun onResult(result: String?) {
                            setValue(result)
                        }
                    })
            }
        }.apply {
            this@Flight3DViewModel.flight3DUrl = this
            start()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the cached live data, if one was ever created.
        flight3DUrl?.stop()
    }
}
