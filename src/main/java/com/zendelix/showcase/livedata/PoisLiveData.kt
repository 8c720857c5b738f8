/*
 * Provides observable Poi data by passing RepositoryLiveData the pois repository, the foreign pois
 * repository, the optional id, the initial arguments and a set of broadcast filters. The
 * repositories and filters are built in companion helpers because superclass constructor arguments
 * are evaluated before the instance exists, so no instance members are available yet.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoisLiveData(application: Application, ooiId: String?, initialArgs: Bundle?) : RepositoryLiveData<Poi>(application, getRepository(application), getForeignRepository(application), ooiId, initialArgs, getFilters(ooiId)) {

    /**
     * Leaves data untouched: it copies it with newBuilder, applies block to that builder and
     * returns the freshly built Poi.
     */
    override fun applyChanges(data: Poi, block: OoiDetailedBuilder<*, *>.() -> Unit): Poi {
        return data.newBuilder().apply { block.invoke(this) }.build()
    }

    companion object {

        private fun getRepository(application: Application): Repository<Poi> =
            RepositoryManager.instance(application).pois

        private fun getForeignRepository(application: Application): ForeignContentRepository<Poi> =
            RepositoryManager.instance(application).foreignPois

        private fun getFilters(ooiId: String?): Array<IntentFilter> {
            // A null ooiId gives four filters: both sync manager resets, plus update and delete
            // for POIS with "*" passed as the id.
            return if (ooiId == null) {
                arrayOf(IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"))
            } else {
                // A given ooiId gives six filters: both resets, plus update and delete for that id
                // under POIS and FOREIGN_POIS. The null case has no FOREIGN_POIS filters.
                arrayOf(IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId))
            }
        }

    }

}
