/*
 * Keeps a LiveData of tours in step with the SDK's tour and foreign-tour repositories, handing
 * both to RepositoryLiveData along with the optional ooiId and initial arguments. The broadcasts
 * that reach it are picked by tourIntentFilters from the same ooiId, so the repositories watched
 * and the filters registered follow one choice.
 */
package com.zendelix.showcase.api.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.livedata.RepositoryLiveData
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * A `LiveData` which:
 *
 * - Implements [RepositoryLiveData] for tours.
 * - Listens for tours having the provided `ooiId` - or *all* tours, in case of `ooiId` is `null`.
 */
class ToursRepositoryLiveData(
    application: Application,
    ooiId: String? = null,
    initialArgs: Bundle? = null
) : RepositoryLiveData<Tour>(
    application,
    RepositoryManager.instance(application).tours,
    RepositoryManager.instance(application).foreignTours,
    ooiId,
    initialArgs,
    tourIntentFilters(ooiId)
) {

    override fun applyChanges(
        data: Tour,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): Tour {
        // Runs the edit block on a builder taken from data and returns what build produces as the
        // tour's new state.
        return data.newBuilder().apply(block).build()
    }

}

/**
 * Both branches start with the same two sync-manager reset actions, so reset broadcasts match
 * whether or not an ooiId was given.
 */
private fun tourIntentFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // With an id there are six filters: the two resets, plus update and delete filters for
        // that id in both TOURS and FOREIGN_TOURS.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId)
        )
    } else {
        // Without an id, "*" goes where the id would, and only TOURS gets update and delete
        // filters, giving four filters in all.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
        )
    }
}
