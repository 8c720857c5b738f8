/*
 * Keeps one observable list of avalanche reports for the last requested id list. A call with an
 * equal list returns the existing OALiveData, while a different list stops the old one and creates
 * and starts a new one. Its forceLoad loads the reports through oa.contents(), and its
 * forceRefresh makes the same call with the UPDATE caching policy. tryReload and tryRefresh
 * forward to those methods, and onCleared stops the live data.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.api.livedata.OALiveData

class AvalancheReportViewModel(application: Application) : AndroidViewModel(application) {

    private var avalancheReports: OALiveData<List<AvalancheReport>>? = null
    private var cachedIdList: List<String>? = null

    fun avalancheReports(ids: List<String>): LiveData<List<AvalancheReport>> {
        // Lists are compared by content, so a new list holding the same ids in the same order
        // reuses the existing live data.
        if (avalancheReports != null && cachedIdList == ids) {
            return avalancheReports!!
        }
        // The previous instance is stopped before it is replaced.
        avalancheReports?.stop()
        cachedIdList = ids
        avalancheReports =
            object : OALiveData<List<AvalancheReport>>(getApplication(), null) {
                override fun forceLoad() {
                    oa.contents().loadAvalancheReports(ids)
                        .async(object : ResultListener<List<AvalancheReport>> {
                            override fun onResult(result: List<AvalancheReport>?) {
                                setValue(result)
                            }
                        })
                }

                override fun forceRefresh() {
                    oa.contents().loadAvalancheReports(
                        ids,
                        CachingOptions.builder()
                            .policy(CachingOptions.Policy.UPDATE)
                            .build()
                    ).async(object : ResultListener<List<AvalancheReport>> {
                        override fun onResult(result: List<AvalancheReport>?) {
                            setValue(result)
                        }
                    })
                }
            }
        // Started here so that callers get data without starting it themselves.
        avalancheReports!!.start()

        return avalancheReports!!
    }

    override fun onCleared() {
        super.onCleared()
        if (avalancheReports != null) {
            avalancheReports!!.stop()
        }
    }

    fun tryReload() {
        // Does nothing before avalancheReports has been called.
        if (avalancheReports != null) {
            avalancheReports!!.forceLoad()
        }
    }

    fun tryRefresh() {
        if (avalancheReports != null) {
            avalancheReports!!.forceRefresh()
        }
    }
}
