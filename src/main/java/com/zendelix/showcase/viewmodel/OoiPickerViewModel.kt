/*
 * Provides the project's content types as one LiveData that is created and started on the first
 * load call and reused afterwards. reload asks that live data to refresh, and onCleared stops it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.showcase.api.livedata.OALiveData

class OoiPickerViewModel(application: Application) : AndroidViewModel(application) {

    private var contentTypesData: OALiveData<List<ContentType>>? = null

    fun loadContentTypes(): LiveData<List<ContentType>> {
        contentTypesData?.let { return it }

        val contentTypes = object : OALiveData<List<ContentType>>(getApplication<Application>()) {
            override fun forceRefresh() {
                oa.project().contentTypes().async(object : ResultListener<List<ContentType>> {
                    override fun onResult(result: List<ContentType>?) {
                        // A null result is published as it is and replaces any earlier list.
                        value = result
                    }
                })
            }
        }

        contentTypes.start()
        contentTypesData = contentTypes
        return contentTypes
    }

    fun reload() {
        // Does nothing until loadContentTypes has run once.
        contentTypesData?.forceRefresh()
    }

    override fun onCleared() {
        super.onCleared()
        contentTypesData?.stop()
    }
}
