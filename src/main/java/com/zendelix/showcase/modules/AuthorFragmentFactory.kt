/*
 * Shows one user's profile: a toolbar, an image, the name and an about text, filled from the user
 * profile LiveData, with a loading view that stays busy until the profile arrives. The arguments
 * carry the user id and, depending on which create function built the fragment, either a preview
 * image id or a shared element transition name.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.UserProfileViewModel

/**
 * The public profile of a user: image, name and "about me".
 */
class AuthorFragmentFactory : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_author, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        val args = requireArguments()
        val image = holder.findView<PrimaryImageView>(R.id.author_image)
        val loading = holder.findView<LoadingStateView>(R.id.loading_state)
        loading.state = LoadingStateView.LoadingState.BUSY
        // The user id is required: both create functions put one, and a fragment without it fails
        // here.
        ViewModelProvider(this).get(UserProfileViewModel::class.java).userProfile(args.getString(ARG_USER_ID)!!)
            .observe(viewLifecycleOwner) { user ->
                loading.state = if (user != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS
                // A null profile leaves the error state showing and keeps the views as they were.
                user ?: return@observe
                setTitle(user.title)
                holder.findView<TextView>(R.id.author_name).text = user.title
                TextViewUtils.setTextOrHide(holder.findView(R.id.author_about), user.texts?.aboutMe)
                image.loadPreview(OAGlide.with(this), args.getString(ARG_TRANSITION), null, null, user.primaryImage?.id, user.images)
            }
        // Loads the preview from the argument image id right away; LiveData delivers only once the
        // view lifecycle is started, so the profile's primary image replaces it later. Only the
        // first create passes an image id.
        image.loadPreview(OAGlide.with(this), args.getString(ARG_TRANSITION), null, null, args.getString(ARG_IMAGE_ID), null)
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    companion object {
        private const val ARG_USER_ID = "user_id"
        private const val ARG_IMAGE_ID = "image_id"
        private const val ARG_TRANSITION = "transition_name"

        @JvmStatic
        fun create(context: Context?, userId: String, primaryImageId: String?) = AuthorFragmentFactory().apply {
            arguments = Bundle().apply {
                putString(ARG_USER_ID, userId)
                putString(ARG_IMAGE_ID, primaryImageId)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun create(author: Author, sharedElementsRefTag: String? = null) = AuthorFragmentFactory().apply {
            arguments = Bundle().apply {
                putString(ARG_USER_ID, author.id)
                putString("module_title", author.name)
                putString(ARG_TRANSITION, sharedElementsRefTag)
            }
        }
    }
}
