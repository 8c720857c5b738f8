/*
 * Provides one shared live-data instance for the user-profile repository, keyed by its default
 * local id and refreshed on reset broadcasts and on update broadcasts for any profile id.
 * Refreshing first checks whether auto-login is possible, then either defers to the repository
 * refresh or publishes null. requestSyncDataUpdate forces a sync and joins its reply with the next
 * data delivery through three local flags, so that a caller's callback runs once.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.framework.SingletonHolder
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The constructor is private, so instances come only through the companion's SingletonHolder.
 */
class UserRepositoryLiveData private constructor(application: Application) :
    RepositoryLiveData<User>(application, userProfile(application), null, UserProfileRepository.userProfileDefaultLocalId(), null, filters()) {

    companion object :
        SingletonHolder<UserRepositoryLiveData, Application>(::UserRepositoryLiveData) {

        private fun userProfile(application: Application): Repository<User> {
            return RepositoryManager.instance(application).userProfile
        }

        private fun filters(): Array<IntentFilter> {
            return arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.USER_PROFILE,
                    "*"
                ),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
            )
        }
    }

    override val shouldApplyUserData: Boolean
        get() = false

    /** The repository keeps a placeholder profile while nobody is logged in: that is no user, told once (not again on each reload). */
    override fun forceRefresh() = oa.communityX().user().canAutoLogin().async { if (it == true) super.forceRefresh() else if (!hasData || value != null) value = null }

    fun requestSyncDataUpdate(callback: () -> Unit) {
        var syncReplied = false
        var dataReceived = false
        // Both handlers check callbackFired, so when each sees its condition met, only the first
        // to run invokes callback.
        var callbackFired = false

        // The callback fires once: after a sync error, or once both the sync and new data have arrived
        RepositoryManager.instance(application)
            .requestSync(SyncTrigger.FORCED, repository.type) { syncError: SyncError? ->
                syncReplied = true
                if (!callbackFired && (dataReceived || syncError != null)) {
                    callbackFired = true
                    callback()
                }
            }

        // Example: the sync replies with no error before data arrives, so nothing fires there;
        // this observer then sets dataReceived, sees syncReplied and fires. In the reverse order,
        // the sync handler fires instead.
        observeOnce { _: User? ->
            dataReceived = true
            if (!callbackFired && syncReplied) {
                callbackFired = true
                callback()
            }
        }
    }

    /** Changes to [User] objects result in [User] objects */
    override fun applyChanges(data: User, block: OoiDetailedBuilder<*, *>.() -> Unit): User {
        // The block edits a builder created from data, and the built result is returned as the
        // changed user.
        return data.newBuilder().also(block).build()
    }
}
