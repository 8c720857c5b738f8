/*
 * Binds the generic OOI editor to comments. A CommentsRepositoryLiveData, built from the id and
 * initial arguments, serves as the repository, and edits go through a builder made from the
 * current comment.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.showcase.livedata.CommentsRepositoryLiveData
import com.zendelix.showcase.livedata.RepositoryLiveData

/**
 * Extension of [EditOoiViewModel] for editing of [Comment]s
 */
class EditCommentViewModel(application: Application) :
        EditOoiViewModel<Comment, Comment.Builder>(application) {

    override fun createRepositoryLiveData(
            application: Application,
            id: String?,
            initialArgs: Bundle?
    ): RepositoryLiveData<Comment> {
        return CommentsRepositoryLiveData(application, id, initialArgs)
    }

    override fun update(block: Comment.Builder.(Comment) -> Unit) {
        // Waits for a single emission; a null comment means nothing is saved. Otherwise the edited
        // builder's output replaces the stored comment.
        repositoryLiveData.observeOnce(observer = Observer<Comment> {
            it?.let { currentObject ->
                val builder = currentObject.newBuilder().apply { block.invoke(this, currentObject) }
                repositoryLiveData.save(builder.build())
            }
        })
    }
}
