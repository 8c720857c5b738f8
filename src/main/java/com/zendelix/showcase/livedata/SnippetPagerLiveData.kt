package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

/**
 * Pages of the snippets an [OoiDataSource] lists. Snippets taken out of the list ([updateValue])
 * are deleted or restored at the source by [save].
 */
class SnippetPagerLiveData(
    application: Application,
    pageSize: Int,
    private val dataSource: OoiDataSource,
) : PagerLiveData<OoiSnippet>(application, pageSize, dataSource.pagerSource()) {

    override fun loadPager(oa: OAX, pageSize: Int, forceRefresh: Boolean, listener: (Pager<OoiSnippet>?) -> Unit) {
        val cachingOptions = if (forceRefresh) CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build() else null
        dataSource.load(oa, pageSize, cachingOptions, listener)
    }

    override fun canSave(): Boolean = dataSource.canChange()

    /**
     * Writes back the removal of the snippets that left the list since the last save.
     */
    override fun save(action: SaveAction) {
        val before = previousValue?.allElements.orEmpty().map { it.id }
        val after = value?.allElements.orEmpty().map { it.id }.toSet()
        val removed = before.filterNot { it in after }
        finishSave()
        if (removed.isEmpty() || !canSave()) return
        val request = when (action) {
            SaveAction.DELETE -> dataSource.delete(oa, removed)
            SaveAction.RESTORE -> dataSource.restore(oa, removed)
        }
        request.async { forceRefresh() }
    }
}
