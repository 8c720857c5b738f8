package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * A custom [RepositoryLiveData] implementation to keep track of [Facility] objects.
 *
 * For the possible arguments please see [RepositoryLiveData].
 */
class FacilitiesLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : RepositoryLiveData<Facility>(
    application,
    RepositoryManager.instance(application).facilities,
    RepositoryManager.instance(application).foreignFacilities,
    ooiId,
    initialArgs,
    ooiId?.let {
        /**
         * With an id, listen for sync resets plus update and delete broadcasts for that id in both
         * the own and the foreign facilities repository.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, it),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, it),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, it),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, it)
        )
    } ?: run {
        // Without an id, "*" matches any id, but only the own facilities repository is watched.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*")
        )
    }
) {

    // Only the built result carries the block's changes, so callers must use the return value.
    override fun applyChanges(data: Facility, block: OoiDetailedBuilder<*, *>.() -> Unit): Facility {
        return data
            .newBuilder()
            .also(block)
            .build()
    }

    /**
     * Adds a document to the facility.
     *
     * @param document The [Document] to add to the current item.
     * @return Whether a current item was available.
     */
    fun addDocument(document: Document): Boolean {
        // With no current item nothing is updated and false is returned.
        value?.also { item ->
            update(item.newBuilder().addDocument(document, true).build())
        } ?: return false
        return true
    }

    /**
     * Creates a document for the facility and adds it once the repository returns it.
     *
     * The returned boolean will only indicate that a request was made.
     *
     * @param document The [Document] to send for creation.
     * @return Whether a request was made.
     */
    fun createDocument(document: Document): Boolean {
        // True only when a current item exists and both createDocument and async return non-null.
        // The document is added later, when the result arrives.
        value?.also {
            return repository
                .createDocument(document)
                ?.async(object : ResultListener<Document?> {
                    override fun onResult(result: Document?) {
                        handleDocument(result)
                    }

                    fun handleDocument(document: Document?) {
                        // A null result is ignored. A non-null one goes through addDocument,
                        // which does nothing if the current item has become null by then.
                        document?.also { new ->
                            addDocument(new)
                        }
                    }
                }) != null
        } ?: return false
    }

    /**
     * Removes a document from the facility.
     *
     * @param document The [Document] to remove.
     * @return Whether a current item was available.
     */
    fun removeDocument(document: Document): Boolean {
        // With no current item nothing is updated and false is returned.
        value?.also { item ->
            update(item.newBuilder().removeDocument(document).build())
        } ?: return false
        return true
    }

    /**
     * Returns a new document that can be sent to the backend using [createDocument].
     */
    fun newDocument(uri: String): Document? {
        // Null when there is no current item or it has no id.
        return value?.id?.let {
            repository
                .newDocument(uri, value?.id)
        }
    }
}
