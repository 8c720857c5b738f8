/*
 * Keeps a LiveData of tracks in step with the SDK's track and foreign-track repositories, handing
 * both to RepositoryLiveData along with the optional ooiId and initial arguments. The broadcasts
 * that reach it are picked by trackIntentFilters from the same ooiId. canSave reads the current
 * value, so it answers false while no track is held: a null value counts as zero positions.
 */
package com.zendelix.showcase.api.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.livedata.RepositoryLiveData
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * A `LiveData` which:
 *
 * - Implements [RepositoryLiveData] for tracks.
 * - Listens for tracks having the provided `ooiId` - or *all* tracks, in case of `ooiId` is `null`.
 */
class TracksRepositoryLiveData(
    application: Application,
    ooiId: String? = null,
    initialArgs: Bundle? = null
) : RepositoryLiveData<Track>(
    application,
    RepositoryManager.instance(application).tracks,
    RepositoryManager.instance(application).foreignTracks,
    ooiId,
    initialArgs,
    trackIntentFilters(ooiId)
) {

    override fun applyChanges(
        data: Track,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): Track {
        // Runs the edit block on a builder taken from data and returns what build produces as the
        // track's new state.
        return data.newBuilder().apply(block).build()
    }

    /** A recorded track is worth storing once its path holds a line: two positions or more. */
    fun canSave(): Boolean = (value?.path?.asGeoJson()?.joinedCoordinates()?.size ?: 0) > 1

}

/**
 * Both branches start with the same two sync-manager reset actions, so reset broadcasts match
 * whether or not an ooiId was given.
 */
private fun trackIntentFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // With an id there are six filters: the two resets, plus update and delete filters for
        // that id in both TRACKS and FOREIGN_TRACKS.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId)
        )
    } else {
        // Without an id, "*" goes where the id would, and only TRACKS gets update and delete
        // filters, giving four filters in all.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
        )
    }
}
