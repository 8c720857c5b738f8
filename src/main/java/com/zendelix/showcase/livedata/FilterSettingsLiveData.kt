/*
 * Loads the filter settings for one filter type, optional category and quantity format through the
 * SDK's filter API and exposes them as observable data.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OALiveData
import android.app.Application
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.objects.filter.FilterSetting

class FilterSettingsLiveData(
    application: Application,
    val type: FilterType,
    val category: String?,
    private val quantityFormat: FilterQuery.QuantityFormat
) : OALiveData<List<FilterSetting>>(application, null) {

    /**
     * Each call starts a new asynchronous load; the value changes only when the listener fires,
     * and a null result becomes the new value.
     */
    override fun forceRefresh() {
        oa.filterX().loadFilterSettings(type, category, quantityFormat)
            .async(object :
                ResultListener<List<FilterSetting>> {
                override fun onResult(result: List<FilterSetting>?) {
                    value = result
                }
            })
    }
}
