package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.FilterSettingsLiveData
import com.zendelix.showcase.api.livedata.OALiveData

/**
 * Each loader below is created on first request and stopped in onCleared; the settings and tree
 * loaders are also replaced when their inputs change.
 */
class FilterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * List of available [ContentType]s for the current project:
     */
    private var contentTypes: OALiveData<List<ContentType>>? = null

    /**
     * Provides the [CategoryTree] to navigate through the available [FilterSetting]s.
     */
    private var tree: CategoryTreeLiveData? = null

    /**
     * List of all [SearchSetting]s
     */
    private var searchSettings: OALiveData<List<SearchSetting>>? = null

    /**
     * Holds one FilterSettingsLiveData at a time; a request for a different filter type stops it
     * and replaces it.
     */
    private var settings: FilterSettingsLiveData? = null
    /**
     * Same as settings, but it is also replaced when the category changes.
     */
    private var additionalSettings: FilterSettingsLiveData? = null

    /**
     * Our local working copy of the current [FilterQueryX]. You can always update this copy.
     */
    var filterQueryWorkingCopy: FilterQueryX.Builder = FilterQueryX.builder()

    /**
     * Get the current [FilterQueryX], built from [filterQueryWorkingCopy].
     */
    val filterQuery: FilterQueryX
        get() {
            // Each read builds a new FilterQueryX, so changes to the builder show up on the next
            // read.
            return filterQueryWorkingCopy.build()
        }

    /**
     * Get the [SearchType] of the filterQuery in
     * case [FilterQueryX.getTypes] contains ONE entry.
     */
    val singleSearchType: SearchType?
        get() {
            val types = filterQuery.types

            // Null types, an empty list or more than one type all yield null.
            if (types != null && types.size == 1) {
                return filterQuery.types?.first()
            }

            return null
        }

    /**
     * Provides all available [ContentType]s currently in the project.
     */
    fun contentTypes(): LiveData<List<ContentType>> {
        // Copied to a local so the nullable property smart-casts; after the first call the same
        // started instance is returned.
        val contentTypes = contentTypes
        if (contentTypes != null) {
            return contentTypes
        }

        val livedata = object : OALiveData<List<ContentType>>(getApplication()) {
            override fun forceRefresh() {
                oa.project().contentTypes().async(object : ResultListener<List<ContentType>> {
                    override fun onResult(result: List<ContentType>?) {
                        setValue(result)
                    }
                })
            }
        }
        livedata.start()
        this.contentTypes = livedata

        return livedata
    }

    /**
     * Provides the [CategoryTree] for the currently available [FilterSetting]s.
     */
    fun tree(ooiType: OoiType): LiveData<CategoryTree> {
        val dataSource = CategoryTreeLiveData.DataSource.from(ooiType)
        // Reused only when the data source derived from ooiType is unchanged; different OoiTypes
        // can map to the same source and share one tree.
        if (tree != null && tree?.dataSource == dataSource) {
            return tree!!
        }

        // The previous tree is stopped before it is replaced, so it no longer loads for a source
        // nobody observes.
        tree?.stop()
        val tree = CategoryTreeLiveData(getApplication(), dataSource)
        tree.start()
        this.tree = tree
        return tree
    }

    /**
     * Provides the current available [SearchSetting]s.
     */
    fun searchSettings(): LiveData<List<SearchSetting>> {
        val searchSettings = searchSettings
        if (searchSettings != null) {
            return searchSettings
        }

        val livedata = object : OALiveData<List<SearchSetting>>(getApplication()) {
            override fun forceRefresh() {
                oa.search().loadSearchSettings()
                    .async(object : ResultListener<List<SearchSetting>> {
                        override fun onResult(result: List<SearchSetting>?) {
                            setValue(result)
                        }
                    })
            }
        }
        livedata.start()
        this.searchSettings = livedata

        return livedata
    }

    /**
     * Provides the [FilterSetting]s of a [FilterType]; the current instance is reused while the type stays the same.
     */
    fun settings(
        filterType: FilterType,
        quantityFormat: FilterQuery.QuantityFormat,
    ): LiveData<List<FilterSetting>> {
        // quantityFormat is not part of this check, so a call with the same type but another
        // format returns the instance built with the earlier format.
        if (settings == null || settings?.type != filterType) {
            settings?.stop()
            val livedata = FilterSettingsLiveData(getApplication(), filterType, null, quantityFormat)
            livedata.start()
            settings = livedata
        }
        return settings!!
    }

    /**
     * Provides the [FilterSetting]s of a [FilterType] within a category; the current instance is reused
     * while type and category stay the same.
     */
    fun additionalSettings(
        filterType: FilterType,
        category: String,
        quantityFormat: FilterQuery.QuantityFormat,
    ): LiveData<List<FilterSetting>> {
        // quantityFormat is not compared here either; only type and category trigger a new
        // instance.
        if (additionalSettings == null || additionalSettings?.type != filterType || additionalSettings?.category != category) {
            additionalSettings?.stop()
            val livedata = FilterSettingsLiveData(getApplication(), filterType, category, quantityFormat)
            livedata.start()
            additionalSettings = livedata
        }
        return additionalSettings!!
    }

    /**
     * Stops every loader that was created; ones never requested are still null and skipped.
     */
    override fun onCleared() {
        super.onCleared()
        contentTypes?.stop()
        tree?.stop()
        searchSettings?.stop()
        settings?.stop()
        additionalSettings?.stop()
    }
}
