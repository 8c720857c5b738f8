/*
 * create stores a title under "module_title" and a comment id. onCreateView turns the id into a
 * RelatedQuery for that comment's COMMENTS and hosts a CommentsFragment built from it. The child
 * list reports author, image, answer, edit and show-answers taps through
 * CommentsFragment.Listener. Each tap is passed to AppNavigationUtils with this fragment as the
 * origin.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils

/**
 * The answers to a comment, oldest first.
 */
class CommentsFragmentFactory : ModuleFragment(), CommentsFragment.Listener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        // The loading view stays hidden, because the comment list is placed straight away.
        holder.findView<View>(R.id.loading_state).visibility = View.GONE
        // The child is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it would swap in a new instance.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // The key must match the one create writes.
            val query = RelatedQuery.builder().id(requireArguments().getString("comment_id"))
                .type(RelatedQuery.Type.COMMENTS).sortBy(RelatedQuery.SortBy.CREATED_AT).build()
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, CommentsFragment.builder().query(query).build())
                .commit()
        }
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    override fun onAuthorClick(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        // The views that the list returns for this comment are passed along with the author and
        // the comment id.
        AppNavigationUtils.handleAuthorClick(this, author, item.id, commentsFragment.getSharedElements(item))
    }

    override fun onImageClick(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int) {
        // index is the position of the tapped image within the comment's images.
        AppNavigationUtils.handleImageClick(this, item, index, commentsFragment.getSharedElements(item))
    }

    override fun onAnswerClick(fragment: CommentsFragment, item: OoiDetailed) {
        // Answering, editing and showing answers each pass only this fragment and the comment.
        AppNavigationUtils.handleAnswerCommentClick(this, item)
    }

    override fun onEditClick(fragment: CommentsFragment, item: OoiDetailed) {
        AppNavigationUtils.handleEditCommentClick(this, item)
    }

    override fun onShowAnswersClick(fragment: CommentsFragment, item: OoiDetailed) {
        AppNavigationUtils.handleShowAnswersCommentClick(this, item)
    }

    companion object {
        @JvmStatic
        fun create(title: String, commentId: String) = CommentsFragmentFactory().apply {
            arguments = Bundle().apply {
                // This uses the same title key that ImageAtIndexFactory writes.
                putString("module_title", title)
                putString("comment_id", commentId)
            }
        }
    }
}
