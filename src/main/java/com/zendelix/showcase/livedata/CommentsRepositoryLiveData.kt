package com.zendelix.showcase.livedata

import android.app.Application
import android.os.Bundle

import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * LiveData for comments that are maintained by the repository.
 *
 * @param application An Application instance
 * @param ooiId The id of the OOI to load
 * @param initialArgs Initial data that the calculation may need
 */
class CommentsRepositoryLiveData(
    application: Application,
    ooiId: String? = null,
    initialArgs: Bundle? = null,
) : RepositoryLiveData<Comment>(
    application = application,
    repository = RepositoryManager.instance(application).comments,
    foreignRepository = null,
    ooiId = ooiId,
    initialArgs = initialArgs,
    intentFilters = null
) {
    /**
     * Builds a Comment from data's builder with block applied. Callers must use the returned
     * instance, since the result is built separately from data.
     */
    override fun applyChanges(data: Comment, block: OoiDetailedBuilder<*, *>.() -> Unit): Comment {
        return data.newBuilder().apply(block).build()
    }
}
