package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.sync.engine.SyncError

/**
 * The state of the syncs of an authority: whether one runs, which repositories it was asked for
 * and which one it is at, the last error and how many objects wait to be synced.
 */
data class SyncStatus(
    val isRunning: Boolean = false,
    val queriedRepositories: List<Repository.Type> = emptyList(),
    val currentRepository: Repository.Type? = null,
    val syncError: SyncError? = null,
    val unsyncedObjectIdsCount: Int = 0,
)
