package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.showcase.livedata.PagerLiveData

abstract class PagerListViewModel<T : Identifiable>(application: Application) : AndroidViewModel(application) {

    companion object

    abstract fun canLoadData(arguments: Bundle?): Boolean

    abstract fun createLiveData(arguments: Bundle?): PagerLiveData<T>?

    private var pagerLiveData: PagerLiveData<T>? = null

    /**
     * Arguments count only when the live data is first created; later calls ignore them until
     * tryReloadPagerData drops it.
     */
    fun pagerData(arguments: Bundle?): PagerLiveData<T>? =
        if (!canLoadData(arguments)) {
            null
        } else {
            pagerLiveData ?: run {
                // A null from createLiveData caches nothing, so the next call tries again.
                pagerLiveData = createLiveData(arguments)?.run {
                    start()
                    this
                }

                pagerLiveData
            }
        }

    override fun onCleared() {
        super.onCleared()

        pagerLiveData?.stop()
    }

    fun cancelPagerData() {
        pagerLiveData?.oa?.cancel()
    }

    fun queryNextPage() {
        pagerLiveData?.queryNextPage()
    }

    /**
     * Stops and drops the live data, so the next [pagerData] call creates a new one.
     */
    fun tryReloadPagerData() {
        pagerLiveData?.stop()
        pagerLiveData = null
    }

    fun tryRefreshPagerData() {
        pagerLiveData?.forceRefresh()
    }

    /**
     * Passing no action deletes the saved state rather than applying it.
     */
    fun restorePreviousData() {
        save()
    }

    /**
     * A non-null action saves the current data; null deletes whatever was saved.
     */
    fun save(action: PagerLiveData.SaveAction? = null) {
        if (action != null) {
            pagerLiveData?.save(action)
        } else {
            pagerLiveData?.finishSave()
        }
    }

    fun updateData(listData: List<T>) {
        pagerLiveData?.updateValue(listData)
    }

}
