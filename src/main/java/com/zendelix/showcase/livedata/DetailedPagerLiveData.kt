package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

/**
 * Helper class for handling pagination of [OoiDetailed] objects.
 *
 * @param pageSize Max number of items per page
 * @param ooiDataSource The [OoiDataSource] which loads the pages.
 */
class DetailedPagerLiveData(
    application: Application,
    pageSize: Int,
    ooiDataSource: OoiDataSource
) : PagerLiveData<OoiDetailed>(
    application,
    pageSize,
    ooiDataSource.pagerSource()
) {

    /**
     * The current datasource.
     */
    private val liveDataSource: OoiDataSource = ooiDataSource

    /**
     * The listener may receive a null pager.
     */
    override fun loadPager(oa: OAX, pageSize: Int, refresh: Boolean, listener: (Pager<OoiDetailed>?) -> Unit) {
        // Set the appropriate caching policy
        val cachingOptions = when {
            // A refresh forces the UPDATE policy. Otherwise null leaves the caching choice to the
            // data source.
            refresh -> CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            else -> null
        }

        // Request the data
        liveDataSource.load(
            oa,
            pageSize,
            cachingOptions,
            listener
        )
    }

    /**
     * Whether the [save] action is supported.
     */
    override fun canSave(): Boolean {
        // While this returns false, save() never reaches the type check and does nothing.
        return false
    }

    override fun save(action: SaveAction) {
        if (canSave()) {
            liveDataSource.type.let {
                when (it) {
                    else -> return
                }
            }
        }
    }
}
