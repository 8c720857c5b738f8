/*
 * Shows a discover page that a view model supplies, and rebuilds its child fragments and bound
 * views each time a new page arrives. onCreate creates the view model and formatter. onCreateView
 * finds the toolbar, refresh and loading views and collects the DiscoverPageView children.
 * onActivityCreated then starts observing the page, so those views exist before
 * displayDiscoverPage runs. Each emission adds one header fragment and the widget fragments in one
 * child transaction, then rebinds the discover views; the stored page is what later actions act
 * on.
 */
package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.extensions.getChildViews
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.DiscoverPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.discover.DiscoverAction
import com.zendelix.showcase.content.discover.DiscoverActionListener
import com.zendelix.showcase.content.discover.DiscoverPageView
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.AdViewHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.content.PageWidgetsHelper
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.viewmodel.DiscoverPageViewModel
import java.util.ArrayList

/**
 * A module fragment which shows a discover page
 */
class DiscoverPageModuleFragment : ModuleFragment(), ImageSliderFragment.ItemListener, DiscoverActionListener,
    SnippetListFragment.ItemInfoListener, SnippetGalleryFragment.GalleryListener {

    /**
     * Last successfully shown page; set back to null on error, so onAction does nothing until a
     * page loads again.
     */
    private var discoverPage: DiscoverPage? = null
    /**
     * Filled once per view creation and rebound on every page emission, so it holds only views
     * from the current layout.
     */
    private var discoverViews: MutableList<DiscoverPageView>? = null

    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var contentMainContainer: LinearLayout? = null;
    private var adMobViewTop: AdMobView? = null

    /**
     * Must be ready before onCreateView, because the refresh and reload listeners registered there
     * call it.
     */
    private lateinit var viewModel: DiscoverPageViewModel
    private lateinit var formatter: Formatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(DiscoverPageViewModel::class.java)
        formatter = Formatter.create(requireContext())

        // Guarantees non-null arguments, so the null check in displayDiscoverPage passes and the
        // "force_reload" flag can be read and removed.
        if (arguments == null) {
            arguments = Bundle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_discover_page_module, inflater, container)

        val toolbar = layoutHolder.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // Add custom discover logo
        val context = requireContext()
        // A zero id is treated as no logo, and then the toolbar keeps its normal title.
        val resourceId = ResourceUtils.id(context, "discover__header_logo", "drawable")
        if (resourceId != 0) {
            // When the logo is enabled, hide the title
            toolbar.setTitle("")
            toolbar.addView(
                ImageView(getContext()).also {
                    it.setImageResource(resourceId)
                    it.adjustViewBounds = true
                },
                Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            )
        }

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout) as SwipeRefreshLayout?
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
        // The spinner started by the pull is stopped in displayDiscoverPage when the next page
        // arrives.
        swipeRefreshLayout?.setOnRefreshListener { viewModel.tryRefresh() }

        // Show "busy" and enable state view for reloading
        loadingStateView = layoutHolder.findView(R.id.loading_state) as LoadingStateView?
        if (loadingStateView != null) {
            loadingStateView?.setOnReloadClickListener(View.OnClickListener {
                // The retry / reload button got clicked
                viewModel.tryReload()
                // Shows busy at once; the next emission sets IDLE or ERRONEOUS.
                loadingStateView?.state = LoadingState.BUSY
            })
        }
        // Stays BUSY until the first page, or null, is observed.
        loadingStateView?.state = LoadingState.BUSY

        // Fill the list with the DiscoverViews (children) from the layout
        discoverViews = ArrayList()
        contentMainContainer = layoutHolder.findView(R.id.discover_content_main_container) as LinearLayout?
        contentMainContainer?.let {
            val padding = ScreenUtils.getPadding(requireActivity())
            // Only the horizontal padding is replaced; the layout's top and bottom padding are
            // kept.
            it.setPadding(padding, it.paddingTop, padding, it.paddingBottom)

            // Only views that are DiscoverPageView are kept, in the order getChildViews returns
            // them.
            it.getChildViews().forEach { view -> (view as? DiscoverPageView)?.let { discoverViews?.add(it) } }
        }
        adMobViewTop = layoutHolder.findView(R.id.ad_view_top) as AdMobView?

        onViewAttached(contentMainContainer)
        return layoutHolder.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Using the view lifecycle owner stops updates once the view is destroyed, so no stale
        // views are touched.
        viewModel.discoverPage().observe(safeViewLifecycleOwner, Observer { displayDiscoverPage(it) })
    }

    /**
     * SnippetListFragment.ItemInfoListener
     */
    override fun onItemInfo(fragment: SnippetListFragment, snippet: OoiSnippet) {
        AppNavigationUtils.handleOoiSnippetClick(fragment, snippet)
    }

    /**
     * Update UI elements with the discover page information
     */
    private fun displayDiscoverPage(discoverPage: DiscoverPage?) {
        // A null page is handled as a failed load: old child fragments are removed and the error
        // state with its reload button is shown.
        if (discoverPage == null || arguments == null) {
            this.discoverPage = null
            clearFragments()
            loadingStateView?.state = LoadingState.ERRONEOUS
            return
        }

        this.discoverPage = discoverPage
        this.loadingStateView?.state = LoadingState.IDLE
        this.swipeRefreshLayout?.isRefreshing = false

        // With the flag set, existing header and widget fragments are removed so the tag checks
        // below add fresh ones. The flag is then removed, so only this display honours it.
        if (arguments?.getBoolean("force_reload", false) == true) {
            clearFragments()
        }
        arguments?.remove("force_reload")

        val fragmentManager = childFragmentManager
        // A var, because PageWidgetsHelper.createTransaction returns the transaction that later
        // steps must keep using.
        var transaction = fragmentManager.beginTransaction()

        // Feature/header content
        if (discoverPage.featured.isNotEmpty()) {
            val builder = SnippetGalleryFragment.builder()
            val bundleSource = SnippetListFragment.newInstance()
                .setMode(7).setDataSourceFromList(CollectionUtils.asIdList(discoverPage.featured))
                .setItemSnappingEnabled(true).setItemPadding(intArrayOf(0, 0, 0, DisplayUtils.dpToPx(requireContext(), 16f)))
                .setBackgroundColor(R.color.oa_gray_background).setOrientation(LinearLayoutManager.HORIZONTAL)
            val fragment = builder.setBundleSource(bundleSource).build()

            // The fragment is built on every emission but is added only when no fragment with this
            // tag exists, so repeated emissions do not stack headers.
            if (fragmentManager.findFragmentByTag("featured") == null) {
                transaction.add(R.id.discover_content_header_container, fragment, "featured")
            }
        } else if (discoverPage.primaryImage != null && discoverPage.images.size == 1) {
            // Primary image?
            val fragment = ImageSliderFragment.newInstance(
                true, null, null, CollectionUtils.wrap(Image.builder().id(discoverPage.primaryImage.id).build())
            )

            if (fragmentManager.findFragmentByTag("primaryImage") == null) {
                transaction.add(R.id.discover_content_header_container, fragment, "primaryImage")
            }
        } else if (discoverPage.images.size > 1) {
            // Image list
            val builder = SnippetGalleryFragment.builder()
            val bundleSource = SnippetListFragment.newInstance()
                .setMode(7)
                .setImages(discoverPage.images)
                .setItemSnappingEnabled(true).setItemPadding(intArrayOf(0, 0, 0, DisplayUtils.dpToPx(requireContext(), 16f)))
                .setBackgroundColor(R.color.oa_gray_background).setOrientation(LinearLayoutManager.HORIZONTAL)
            val fragment = builder.setBundleSource(bundleSource).build()

            if (fragmentManager.findFragmentByTag("images") == null) {
                transaction.add(R.id.discover_content_header_container, fragment, "images")
            }
        }

        // Basic content
        discoverPage.basic.forEachIndexed { index, basicDiscoverPageContent ->
            contentMainContainer?.let { mainContainer ->
                transaction = PageWidgetsHelper.createTransaction(
                    requireContext(), basicDiscoverPageContent.items,
                    childFragmentManager, transaction, mainContainer, "${index}_", true
                )
            }
        }

        // Commit only when something was queued and LocationConverter.canCommitTransaction(this) passes.
        // Otherwise the queued additions are dropped.
        if (!transaction.isEmpty && LocationConverter.canCommitTransaction(this)) {
            transaction.commit()
        }

        // Update views
        discoverViews?.forEach { discoverView ->
            discoverView.bind(oa, formatter, discoverPage)
            discoverView.setActionListener(this@DiscoverPageModuleFragment)
        }

        // Runs after each successful page display so the top ad view follows the fragment's
        // current state.
        AdViewHelper.adaptToState(this, adMobViewTop)
    }

    private fun clearFragments() {
        // When a transaction cannot be committed, nothing is removed and the old fragments stay.
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }

        val fragmentManager = childFragmentManager
        val fragments = fragmentManager.fragments
        if (fragments.isNotEmpty()) {
            val transaction = fragmentManager.beginTransaction()
            // Iterating a snapshot of the list means the queued removals do not affect the loop.
            fragments.toList().forEach { fragment -> transaction.remove(fragment) }
            transaction.commit()
        }
    }

    /**
     * SnippetGalleryFragment.GalleryListener
     */
    override fun onSeeAllRequested(fragment: SnippetGalleryFragment) {
        AppNavigationUtils.handleSeeAllClick(this@DiscoverPageModuleFragment, fragment)
    }

    /**
     * ImageSliderFragment.ItemListener
     */
    override fun onItemClick(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        ImageSliderFragment.handleImageClick(this@DiscoverPageModuleFragment, fragment, images, image)
    }

    /**
     * DiscoverActionListener
     */
    override fun onAction(action: DiscoverAction) {
        // Actions are ignored while no page is loaded, for example after an error.
        discoverPage?.let {
            action.perform(this@DiscoverPageModuleFragment, it, null)
        }
    }

}
