/*
 * Exposes the first location-history message of one buddy as live data, listening for sync-manager
 * resets and for update or delete broadcasts from the buddy-beacon repository for beaconId.
 * forceRefresh only asks that repository to sync, while forceLoadReceivedBroadcast fetches the
 * history for buddyId and sets the value. currentRequest links successive loads so that only the
 * latest one stays active.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OALiveData
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult

class BuddyBeaconLocationHistoryLiveData(
    application: Application,
    val beaconId: String,
    val buddyId: String
) : OALiveData<BuddyBeaconMessage>(
    application, filters(beaconId)
) {

    companion object {
        private fun filters(
            beaconId: String
        ): Array<IntentFilter> {
            return arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.BUDDY_BEACON,
                    beaconId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.BUDDY_BEACON,
                    beaconId
                ),
            )
        }
    }

    private var currentRequest: BaseRequest<CommunityResult<List<BuddyBeaconMessage>>>? = null

    override fun forceRefresh() {
        RepositoryManager.instance(application)
            .requestSync(Repository.Type.BUDDY_BEACON)
    }

    override fun forceLoadReceivedBroadcast(intent: Intent) {
        // Cancelling the pending fetch first keeps an older response from arriving late and
        // overwriting a newer value.
        currentRequest?.cancel()

        // When fetchLocationHistory returns null, no listener is attached, currentRequest becomes
        // null and the value stays as it was.
        currentRequest = oa.buddyBeacon()
            .fetchLocationHistory(listOf(buddyId))
            .also { request ->
                request?.async(object : ResultListener<CommunityResult<List<BuddyBeaconMessage>>?> {
                    override fun onResult(result: CommunityResult<List<BuddyBeaconMessage>>?) {
                        // A null result, null data or an empty list all set the value to null; if
                        // there are several messages, only the first is kept.
                        setValue(result?.data?.firstOrNull())
                    }
                })
            }
    }
}
