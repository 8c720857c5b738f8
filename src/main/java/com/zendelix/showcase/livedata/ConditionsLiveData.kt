/*
 * Keeps Condition objects observable through RepositoryLiveData, backed by the conditions and
 * foreign-conditions repositories from RepositoryManager. Which broadcasts it reacts to depends on
 * whether ooiId is given, and applyChanges rebuilds a condition with edits.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * A custom [RepositoryLiveData] implementation to keep track of [Condition] objects.
 *
 * For the possible arguments please see [RepositoryLiveData].
 */
class ConditionsLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : RepositoryLiveData<Condition>(
    application,
    RepositoryManager.instance(application).conditions,
    RepositoryManager.instance(application).foreignConditions,
    ooiId,
    initialArgs,
    ooiId?.let {
        /**
         * With an id there are six filters: both sync-manager resets, plus update and delete for
         * that id in the own and the foreign condition repositories.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, it),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, it),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, it),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, it)
        )
    } ?: run {
        // Without an id "*" is passed for any condition, and foreign conditions are not watched.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
        )
    }
) {

    // Runs block on a builder made from data and returns what that builder builds.
    override fun applyChanges(data: Condition, block: OoiDetailedBuilder<*, *>.() -> Unit): Condition {
        return data
            .newBuilder()
            .also(block)
            .build()
    }
}
