/*
 * Keeps one detailed content object as observable data and fetches it through the SDK. The
 * constructor passes a fixed set of broadcast filters to the base class: sync-manager resets, any
 * user-profile or comment change, and update or delete events tied to this object's id. Both
 * refresh entry points go through one private loader, which chooses between a shared-link request
 * and a normal content request. The loaded object is written to the observable value from the
 * asynchronous callback.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OALiveData
import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Observe local [OoiDetailed] changes and load new data with [forceRefresh] if necessary.
 */
class OoiDetailedLiveData(
    application: Application,
    val id: String,
    val type: OoiType? = null,
    private val shareToken: String? = null,
) : OALiveData<OoiDetailed>(application, filtersFor(id)) {

    /**
     * Passes true, so the request carries CachingOptions with the UPDATE policy.
     */
    override fun forceRefresh() {
        load(true)
    }

    /**
     * Passes false, so the request is sent with null options and no caching policy is chosen here.
     */
    override fun forceLoad() {
        load(false)
    }

    /**
     * Builds the options, picks an endpoint, then starts the request without blocking; the result
     * arrives later through the listener.
     */
    private fun load(update: Boolean = false) {
        // Worked example: forceRefresh gives update = true, which yields an UPDATE-policy options
        // object; forceLoad gives update = false, which yields null.
        val options = when {
            update -> CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            else -> null
        }

        val request = when {
            // A non-null shareToken sends the request through the community share loader with the
            // same id, type and options; otherwise the plain content loader is used. The type may
            // be null on either path.
            shareToken != null -> oa.communityX().share().load(id, type, shareToken, options)
            else -> oa.contents().loadOoi(id, type, options)
        }

        request.async(ResultListener {
            // The callback's result replaces the current value, which notifies observers of this
            // LiveData.
            value = it
        })
    }

    companion object {
        /**
         * Called from the constructor's superclass argument, so it must stay in the companion
         * object and use only the id passed in.
         */
        private fun filtersFor(ooiId: String): Array<IntentFilter> {
            // User-profile and comment filters use "*" instead of ooiId, while the content
            // repositories below are keyed to this object's id.
            return arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),

                    // repository types that contain [ooiId] information:
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PURCHASES, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),

                    IntentFilter().apply {
                        // An app-defined action is registered next to the SDK actions, so a
                        // broadcast of it also matches these filters.
                        addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED")
                    },
            )
        }
    }
}
