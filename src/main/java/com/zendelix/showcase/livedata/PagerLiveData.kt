/*
 * Accumulates items fetched page by page from a Pager and publishes them as PagerData holding the
 * pager, every item loaded so far and the most recent page. A first load or refresh clears state
 * and cancels any pending request, asks the subclass through loadPager for a pager, and then loads
 * its first page. queryNextPage appends the next page, or starts over when no pager exists yet.
 * Subclasses provide the pager and decide how save applies a DELETE or RESTORE action.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.mapdata.PagerData
import com.zendelix.showcase.framework.Logger
import kotlin.math.max

abstract class PagerLiveData<T : Identifiable>(
    application: Application,
    private val pageSize: Int,
    intentFilters: Array<IntentFilter>?
) : HistoryLiveData<PagerData<T>>(application, intentFilters) {

    /**
     * Null until loadPager delivers a pager; queryNextPage uses that to choose between loading a
     * page and starting over.
     */
    private var pager: Pager<T>? = null
    private var debugCurrentPage = 0
    /**
     * Kept so that reset can cancel a page still in flight and its result is not appended to a new
     * list.
     */
    private var currentRequest: BaseRequest<List<T>>? = null
    /**
     * Each page result is appended here, and every published PagerData is built from it.
     */
    private var allElements = mutableListOf<T>()

    public override fun updateValue(newData: PagerData<T>?) {
        // Does nothing before a first value has been published or when newData is null.
        if (value != null && newData != null) {
            allElements = newData.allElements.toMutableList()
            super.updateValue(newData)
        }
    }

    /**
     * Replaces [allElements] with [newData]; the last [pageSize] elements become the latest page
     */
    fun updateValue(newData: List<T>) {
        // With pageSize 20 and 45 items, the latest page is items 25 to 44; with 10 items, max
        // clamps the start to 0 and the whole list is used.
        value?.let { current ->
            updateValue(
                PagerData(
                    current.pager,
                    newData,
                    ArrayList(newData.subList(max(newData.size - pageSize, 0), newData.size))
                )
            )
        }
    }

    fun queryNextPage() {
        Logger.debug("PagerLiveData", "pagerLiveData queryNextPage() pager is null? ${pager != null}")
        if (pager != null) {
            pager?.let { loadPage(it) }
        } else {
            forceLoad()
        }
    }

    override fun forceLoad() {
        initPager()
    }

    override fun forceRefresh() {
        initPager(true)
    }

    private fun initPager(forceRefresh: Boolean = false) {
        Logger.debug("PagerLiveData", "pagerLiveData forceLoad()")
        // Clears state before the asynchronous pager load so a page of the old pager cannot land
        // in the new list.
        reset(null)
        loadPager(oa, pageSize, forceRefresh) { pager ->
            if (pager != null) {
                reset(pager)
                loadPage(pager)
            }
        }
    }

    private fun reset(newPager: Pager<T>?) {
        pager = newPager
        debugCurrentPage = 0
        if (currentRequest != null) {
            currentRequest?.cancel()
        }
        allElements = mutableListOf()
    }

    private fun loadPage(pager: Pager<T>) {
        Logger.debug("PagerLiveData", "loading page $debugCurrentPage")
        // next() may return null, and then no request is sent and no value is published.
        currentRequest = pager.next()
        Logger.debug("PagerLiveData", "current request null $currentRequest , ${currentRequest == null}")
        currentRequest?.async(object : ResultListener<List<T>> {
            override fun onResult(result: List<T>?) {
                if (result != null) {
                    allElements.addAll(result)
                    Logger.debug("PagerLiveData", "added ${result.size} elements for page $debugCurrentPage")
                    Logger.debug("PagerLiveData", "all elements have size ${allElements.size} at page $debugCurrentPage")
                    debugCurrentPage++
                }
                // Published even when result is null, which republishes the items already loaded.
                setValue(PagerData(pager, allElements, result))
            }
        })
    }

    enum class SaveAction {
        DELETE, RESTORE
    }

    open fun save() {
        save(SaveAction.DELETE)
    }

    /** Whether [save] can write the changes back. */
    open fun canSave(): Boolean = true

    protected abstract fun loadPager(oa: OAX, pageSize: Int, forceRefresh: Boolean, listener: (Pager<T>?) -> Unit)

    abstract fun save(action: SaveAction)
}
