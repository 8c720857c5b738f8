/*
 * Exposes a gastronomy as observable data, backed by both the own and the foreign gastronomy
 * repositories. The constructor builds the broadcast filters passed to the base class, and
 * applyChanges produces an edited copy through the builder.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * The two sync-manager reset filters are always included, whether or not ooiId is null.
 */
class GastronomiesRepositoryLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : RepositoryLiveData<Gastronomy>(
    application,
    RepositoryManager.instance(application).gastronomies,
    RepositoryManager.instance(application).foreignGastronomies,
    ooiId, initialArgs,
    arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
    ) + if (ooiId != null) {
        /**
         * With an id, listens for update and delete broadcasts for that id in both repository
         * types, four filters in all.
         */
        arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.GASTRONOMIES,
                ooiId
            ),
            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.GASTRONOMIES,
                ooiId
            ),
            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.FOREIGN_GASTROS,
                ooiId
            ),
            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.FOREIGN_GASTROS,
                ooiId
            )
        )
    } else {
        // Without an id, uses the id "*" and covers only the own gastronomy type.
        arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*")
        )
    }
) {

    // Creates a builder with newBuilder, runs block on it, then returns the result of build()
    // rather than the builder.
    override fun applyChanges(
        data: Gastronomy,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): Gastronomy = data.newBuilder().let { block.invoke(it); it.build() }
}
