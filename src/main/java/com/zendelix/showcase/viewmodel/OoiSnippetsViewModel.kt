/*
 * Supplies paged ooi snippets to the shared list view model, building the pager live data from an
 * OoiDataSource stored in the arguments under the key ooi_data_source.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.livedata.PagerLiveData
import com.zendelix.showcase.livedata.SnippetPagerLiveData

class OoiSnippetsViewModel(application: Application) : PagerListViewModel<OoiSnippet>(application) {

    override fun createLiveData(arguments: Bundle?): PagerLiveData<OoiSnippet>? {
        // With no arguments or no parcelable under that key, no live data is built and null is
        // returned; canLoadData applies the same test.
        return arguments?.getParcelable<OoiDataSource>("ooi_data_source")
            ?.let { SnippetPagerLiveData(getApplication<Application>(), 25, it) }
    }

    override fun canLoadData(arguments: Bundle?): Boolean {
        return arguments?.getParcelable<OoiDataSource>("ooi_data_source") != null
    }
}
