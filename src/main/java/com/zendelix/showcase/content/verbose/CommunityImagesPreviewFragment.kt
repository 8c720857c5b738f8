/*
 * Shows a preview of community images for one item, identified by the id, title and type passed as
 * fragment arguments. onCreate reads those arguments and obtains the view model. onCreateView
 * inflates the layout and wires the reload and create-image buttons. onActivityCreated observes
 * the view model's image list and drives the loading state and image pager from it. This order
 * matters because the views must exist before the observer touches them. tryRefresh lets callers
 * request fresh data outside the lifecycle callbacks.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.viewmodel.CommunityImagesPreviewViewModel
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.gallery.ImageAtIndexFactory
import com.zendelix.showcase.content.gallery.ImageGalleryFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.modules.EditCommentModuleFragment

class CommunityImagesPreviewFragment : BaseFragment() {

    companion object {
        const val KEY_OOI_ID = "ooi_id"
        const val KEY_OOI_TITLE = "ooi_title"
        const val KEY_OOI_TYPE = "ooi_type"

        @JvmStatic
        fun newInstance(ooiId: String, ooiTitle: String, ooiType: OoiType): CommunityImagesPreviewFragment {
            val args = Bundle().apply {
                putString(KEY_OOI_ID, ooiId)
                putString(KEY_OOI_TITLE, ooiTitle)
                // The type is stored as a Serializable, and onCreate casts it back with as?, so a
                // value of any other type fails the same way as a missing one.
                putSerializable(KEY_OOI_TYPE, ooiType)
            }
            return CommunityImagesPreviewFragment().apply { arguments = args }
        }
    }

    private lateinit var ooiId: String
    private lateinit var ooiTitle: String
    private lateinit var ooiType: OoiType
    private lateinit var viewModel: CommunityImagesPreviewViewModel

    private var loadingStateView: LoadingStateView? = null
    private var viewPagerPrimaryImageView: ViewPagerPrimaryImageView? = null
    private var btnCreateImage: Button? = null

    /*
     * LIFECYCLE
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each missing argument throws, so the fragment has to be built through newInstance; the
        // same check runs again when the system recreates the fragment from its saved arguments.
        ooiId = arguments?.getString(KEY_OOI_ID)
            ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        ooiTitle = arguments?.getString(KEY_OOI_TITLE)
            ?: throw IllegalArgumentException("Must not be started without ooiTitle argument")
        ooiType = arguments?.getSerializable(KEY_OOI_TYPE) as? OoiType
            ?: throw IllegalArgumentException("Must not be started without ooiType argument")

        // The view model is scoped to this fragment, so the same instance and its loaded images
        // survive configuration changes.
        viewModel = ViewModelProvider(this).get(CommunityImagesPreviewViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_community_images_preview, inflater, container)

        loadingStateView = layoutHolder.findView<LoadingStateView>(R.id.loading_state)?.apply {
            // A reload only asks the view model to try again; its result arrives through the
            // observer registered in onActivityCreated.
            setOnReloadClickListener { viewModel.tryReload() }
        }

        viewPagerPrimaryImageView = layoutHolder.findView(R.id.view_pager_primary_image_view)

        btnCreateImage = layoutHolder.findView(R.id.button_create_image)
        btnCreateImage?.setOnClickListener {
            // The login check happens at click time. A logged-in user goes to the comment editor
            // in IMAGES mode for this item, with null as the first argument. Anyone else is sent
            // to the login screen.
            UserBarrier.observeLoggedIn(this) {
                if (it) {
                    fragmentNavigator.navigateTo(
                        EditCommentModuleFragment.newInstance(
                            null,
                            EditCommentModuleFragment.Type.IMAGES,
                            ooiId,
                            ooiType,
                            ooiTitle
                        ),
                        null
                    )
                } else {
                    AppNavigationUtils.showLogin(this)
                }
            }
        }

        return layoutHolder.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // BUSY is set before observing, so the loading view shows progress until the first
        // emission. A null list is treated as a failure and any list as success.
        loadingStateView?.state = LoadingState.BUSY
        viewModel.images(ooiId).observe(viewLifecycleOwner) { images ->
            if (images == null) {
                loadingStateView?.state = LoadingState.ERRONEOUS
            } else {
                loadingStateView?.state = LoadingState.IDLE
                // An empty list hides the pager but still sets IDLE, so no error is shown for an
                // item without images.
                if (images.isEmpty()) {
                    viewPagerPrimaryImageView?.visibility = View.GONE
                } else {
                    viewPagerPrimaryImageView?.visibility = View.VISIBLE
                    // The first image's id is passed as the primary one; the list is known to be
                    // non-empty here.
                    viewPagerPrimaryImageView?.loadPreview(
                        OAGlide.with(this),
                        null,
                        null,
                        null,
                        images.firstOrNull()?.id,
                        images
                    )
                    // With two or more images a click opens the whole gallery; with exactly one it
                    // opens that image at its index, which is 0 for a one-item list. The primary
                    // view and its transition name, or an empty string if it has none, are passed
                    // as the shared-element pair.
                    viewPagerPrimaryImageView?.itemClickListener = {
                        val moduleFragment = if (images.size > 1) {
                            ImageGalleryFactory.create(images)
                        } else {
                            ImageAtIndexFactory.create(images, images.indexOf(it))
                        }

                        fragmentNavigator.navigateTo(
                            moduleFragment,
                            viewPagerPrimaryImageView?.primaryView()?.let { listOf(Pair(it, ViewCompat.getTransitionName(it) ?: "")) }
                        )
                    }
                }
            }
        }
    }

    /*
     * METHODS
     */

    /*
     * Call to manually refresh the data / model.
     */
    fun tryRefresh() {
        // Don't do anything if we are detached or our state is already saved
        if (isDetached || isStateSaved) return

        // The call is reached only while attached and before state is saved, and the refreshed
        // list comes back through the same observer.
        viewModel.tryRefresh()
    }
}
