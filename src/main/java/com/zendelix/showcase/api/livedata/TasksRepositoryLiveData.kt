/*
 * Keeps a LiveData of tasks in step with the SDK's task and foreign-task repositories, handing
 * both to RepositoryLiveData along with the optional ooiId and initial arguments. The broadcasts
 * that reach it are picked by taskIntentFilters from the same ooiId, so the repositories watched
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
import com.zendelix.sdk.objects.ooi.verbose.Task

/**
 * A `LiveData` which:
 *
 * - Implements [RepositoryLiveData] for tasks.
 * - Listens for tasks having the provided `ooiId` - or *all* tasks, in case of `ooiId` is `null`.
 */
class TasksRepositoryLiveData(
    application: Application,
    ooiId: String? = null,
    initialArgs: Bundle? = null
) : RepositoryLiveData<Task>(
    application,
    RepositoryManager.instance(application).tasks,
    RepositoryManager.instance(application).foreignTasks,
    ooiId,
    initialArgs,
    taskIntentFilters(ooiId)
) {

    override fun applyChanges(
        data: Task,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): Task {
        // Runs the edit block on a builder taken from data and returns what build produces as the
        // task's new state.
        return data.newBuilder().apply(block).build()
    }

}

/**
 * Both branches start with the same two sync-manager reset actions, so reset broadcasts match
 * whether or not an ooiId was given.
 */
private fun taskIntentFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // With an id there are six filters: the two resets, plus update and delete filters for
        // that id in both TASKS and FOREIGN_TASKS.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId)
        )
    } else {
        // Without an id, "*" goes where the id would, and only TASKS gets update and delete
        // filters, giving four filters in all.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*")
        )
    }
}
