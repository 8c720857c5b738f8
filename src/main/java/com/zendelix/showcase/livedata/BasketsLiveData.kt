/*
 * Provides observable Basket data by handing RepositoryLiveData the baskets repository, the
 * foreign baskets repository, the optional id, the initial arguments and a set of broadcast
 * filters. The repositories and filters come from companion helpers because superclass constructor
 * arguments are evaluated before the instance exists, so instance members cannot be used there.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class BasketsLiveData(application: Application, ooiId: String?, initialArgs: Bundle?) : RepositoryLiveData<Basket>(application, getRepository(application), getForeignRepository(application), ooiId, initialArgs, getFilters(ooiId)) {

    /**
     * Does not edit data in place: it copies it through newBuilder, runs block on that builder and
     * returns the newly built Basket.
     */
    override fun applyChanges(data: Basket, block: OoiDetailedBuilder<*, *>.() -> Unit): Basket {
        return data.newBuilder().apply { block.invoke(this) }.build()
    }

    companion object {

        private fun getRepository(application: Application): Repository<Basket> =
            RepositoryManager.instance(application).baskets

        private fun getForeignRepository(application: Application): ForeignContentRepository<Basket> =
            RepositoryManager.instance(application).foreignBaskets

        private fun getFilters(ooiId: String?): Array<IntentFilter> {
            // A null ooiId yields four filters: the two sync manager resets, plus update and
            // delete for BASKETS with "*" passed as the id.
            return if (ooiId == null) {
                arrayOf(IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*"))
            } else {
                // A given ooiId yields six filters: the same two resets, plus update and delete
                // for that id under both BASKETS and FOREIGN_BASKETS. The null case has no
                // FOREIGN_BASKETS filters.
                arrayOf(IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId))
            }
        }

    }

}
