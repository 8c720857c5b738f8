package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.api.livedata.OALiveData

/**
 * A [AndroidViewModel] to create and manage [LiveData] objects for creating and editing an OOI's details.
 */
class EditDetailsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each cache tracks its own category; a cached instance is returned only while the requested
     * category matches it.
     */
    private var tags: OALiveData<List<TagGroup>>? = null
    private var resolvableViews: OALiveData<List<ResolvableView>>? = null

    private var lastCategory: String? = null
    private var lastViewsCategory: String? = null

    /**
     * Return a [LiveData] that returns a list of tags for [category].
     */
    fun getTags(category: String): LiveData<List<TagGroup>> {
        // Repeating the last category hands back the existing instance, so several observers share
        // one load instead of issuing a new request.
        if (tags != null && lastCategory == category) {
            return tags!!
        }
        lastCategory = category

        val liveData = object : OALiveData<List<TagGroup>>(getApplication()) {
            override fun forceRefresh() {
                oa.platformData().loadTags(category).async(object : ResultListener<List<TagGroup>> {
                    override fun onResult(result: List<TagGroup>?) {
                        // The result is stored as is, so observers may receive a null list.
                        value = result
                    }
                })
            }
        }

        // Started before it is cached and returned; onCleared calls stop() on whatever is still
        // cached.
        liveData.start()
        tags?.stop()
        tags = liveData
        return liveData
    }

    /**
     * Return a [LiveData] that returns a list of [ResolvableView]s for [category].
     */
    fun getResolvableViews(category: String): LiveData<List<ResolvableView>> {
        if (resolvableViews != null && lastViewsCategory == category) {
            return resolvableViews!!
        }
        lastViewsCategory = category

        val liveData = object : OALiveData<List<ResolvableView>>(getApplication()) {
            override fun forceRefresh() {
                oa.platformData().loadResolvableViews(category).async(object : ResultListener<List<ResolvableView>> {
                    override fun onResult(result: List<ResolvableView>?) {
                        value = result
                    }
                })
            }
        }

        liveData.start()
        resolvableViews?.stop()
        resolvableViews = liveData
        return liveData
    }

    /**
     * Fields that were never requested are still null and are skipped.
     */
    override fun onCleared() {
        super.onCleared()

        tags?.stop()
        resolvableViews?.stop()
    }
}
