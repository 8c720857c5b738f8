/*
 * Edits conditions through the generic OOI editor and seeds every new repository with a
 * dayOfInspection of the current time. It also lazily builds three cached LiveData: a related OOI
 * and two category trees, one from the routing tour source and one from the condition source. Each
 * is started when created and stopped in onCleared. reload refreshes the repository and, if it
 * exists, the related OOI.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.ConditionsLiveData
import com.zendelix.showcase.livedata.OoiDetailedLiveData
import com.zendelix.showcase.livedata.RepositoryLiveData

/**
 * Extension of [EditOoiViewModel] for editing of [Condition]s
 */
class EditConditionViewModel(application: Application) :
        EditOoiViewModel<Condition, Condition.Builder>(application) {

    /**
     * Each of these three is null until its getter first runs and is then reused on every later
     * call.
     */
    private var relatedOoiData: OoiDetailedLiveData? = null
    private var categoryTreeData: CategoryTreeLiveData? = null
    private var activityTreeData: CategoryTreeLiveData? = null

    override fun createRepositoryLiveData(
            application: Application,
            id: String?,
            initialArgs: Bundle?
    ): RepositoryLiveData<Condition> {
        // The timestamp is written first and initialArgs are merged afterwards, so a
        // dayOfInspection in initialArgs overrides the current time.
        val arguments = Bundle().apply {
            putString("dayOfInspection", TimestampUtils.iso8601Timestamp())
        }.also { if (initialArgs != null) it.putAll(initialArgs) }

        return ConditionsLiveData(application, id, arguments)
    }

    override fun update(block: Condition.Builder.(Condition) -> Unit) {
        // Applies block to a builder of the first emitted condition and saves it, ignoring a null
        // emission.
        repositoryLiveData.observeOnce(observer = Observer<Condition> {
            it?.let { currentObject ->
                val builder =
                    currentObject.newBuilder().apply { block.invoke(this, currentObject) }
                repositoryLiveData.save(builder.build())
            }
        })
    }

    /**
     * Load the [OoiDetailed] with the provided ID (e.g. to be used as a parent).
     *
     * Note: The first loaded instance is returned for all later calls.
     */
    fun relatedOoi(parentId: String): LiveData<OoiDetailed> {
        // A later call with a different parentId still gets the OOI loaded for the first one.
        relatedOoiData?.let { return it }

        val application = getApplication<Application>()

        return OoiDetailedLiveData(application, parentId)
            .also { it.start() }
            .also { relatedOoiData = it }
    }

    /**
     * Returns the [CategoryTree] for routing.
     */
    fun categoryTree(): LiveData<CategoryTree> {
        categoryTreeData?.let { return it }

        val application = getApplication<Application>()

        // Uses the routing tour tree source, unlike activityTree, which uses the condition tree
        // source.
        return CategoryTreeLiveData(application, CategoryTreeLiveData.DataSource.ROUTING_TOUR_TREE)
            .also { it.start() }
            .also { categoryTreeData = it }
    }

    /**
     * Returns the [CategoryTree] for conditions.
     */
    fun activityTree(): LiveData<CategoryTree> {
        activityTreeData?.let { return it }

        val application = getApplication<Application>()

        return CategoryTreeLiveData(application, CategoryTreeLiveData.DataSource.CONDITION_TREE)
            .also { it.start() }
            .also { activityTreeData = it }
    }

    override fun onCleared() {
        super.onCleared()

        // Only instances that were actually requested get stopped; the rest are still null.
        relatedOoiData?.stop()
        categoryTreeData?.stop()
        activityTreeData?.stop()
    }

    /**
     * Only the related OOI is refreshed here; both category trees keep their current values.
     */
    override fun reload() {
        super.reload()

        relatedOoiData?.forceRefresh()
    }
}
