/*
 * Shows the signed-in user's personal page and keeps it in step with the community sync.
 * onCreateView inflates the layout and sorts the child views by the interfaces they implement,
 * registering this fragment as their listener. onActivityCreated observes the view model for the
 * profile, latest tour, banner and offline maps. Each profile emission switches between the
 * logged-in and logged-out layouts, adds the child gallery fragments and re-runs the sync status
 * handler. RepositoryManager sync events, listened for only between onResume and onPause, drive
 * the snackbar, the refresh controls and the re-binding of the profile views. Logout goes through
 * a confirmation dialog and then a tagged headless fragment; while that fragment exists, sync
 * events are ignored.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import com.zendelix.showcase.framework.util.LocationConverter
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.zendelix.formatter.Formatter
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.utils.NetworkUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.viewmodel.MyPageViewModel
import com.zendelix.showcase.billing.PurchaseSettings
import com.zendelix.showcase.community.incentives.IncentiveActionListener
import com.zendelix.showcase.community.incentives.ViewRangerBannerView
import com.zendelix.showcase.community.latesttour.LatestTourAction
import com.zendelix.showcase.community.latesttour.LatestTourActionListener
import com.zendelix.showcase.community.latesttour.LatestTourView
import com.zendelix.showcase.community.login.HeadlessLogoutFragment
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryDataSource
import com.zendelix.showcase.framework.AdViewHelper
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.trackrecorder.TrackingSettings

/**
 * Implements every callback interface itself, so the child views, gallery fragments, dialogs and
 * the headless logout fragment can all be handed this one object. The Observer<User> contract is
 * met by onChanged(User?).
 */
class MyPageModuleFragment : ModuleFragment(), Observer<User>, RepositoryManager.SyncStatusListener,
    HeadlessLogoutFragment.Listener, IncentiveActionListener, LatestTourActionListener,
    MyPageActionListener, SnippetListFragment.ItemInfoListener,
    SnippetGalleryFragment.GalleryListener, Transitions.SharedElementsHolder, AlertDialogFragment.Listener {

    /**
     * Assigned in onCreate, which runs before onActivityCreated subscribes to its LiveData.
     * Reading it earlier would throw.
     */
    private lateinit var viewModel: MyPageViewModel
    /**
     * Created once per fragment instance and reused by apply(); the latest-tour and banner
     * observers build their own Formatter instead.
     */
    private lateinit var formatter: Formatter

    private var toolbar: Toolbar? = null
    /**
     * Filled from both content_container and content_header_container in onCreateView. apply() and
     * getSharedElements() iterate it, and it stays null before the view exists.
     */
    private var myPageViews: MutableList<MyPageView>? = null
    /**
     * Handed to AdViewHelper once a non-null profile arrives, together with the pro flag.
     */
    private var adMobViews: MutableList<AdMobView>? = null
    private var viewRangerView: ViewRangerBannerView? = null
    private var latestTourView: LatestTourView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var contentContainer: ViewGroup? = null
    private var loadingStateView: LoadingStateView? = null
    private var btnLogout: View? = null
    private var btnSynchronize: View? = null
    private var publicProfileLink: TextView? = null
    private var btnLogin: StandardButton? = null
    private var communityHeader: ImageView? = null
    private var dmsUserGroupView: View? = null
    /**
     * A single snackbar reused for every sync message. Null means none is shown, so
     * createOrUpdateSnackbar creates one only in that case and updates the existing one otherwise.
     */
    private var snackbarSync: Snackbar? = null
    /**
     * Set when the user taps the collapse action on the running-sync snackbar and cleared by
     * startSync. It suppresses only the running-progress snackbar; pending-count and error
     * snackbars still appear.
     */
    private var snackbarHiddenByUser: Boolean = false
    /**
     * The last profile received by onChanged. Null is treated as logged out and gates the sync
     * button, the swipe refresh, the header links and the pending-item snackbar.
     */
    private var user: User? = null
    private var loggedInLayout: NestedScrollView? = null
    private var loggedOutLayout: NestedScrollView? = null
    /**
     * Kept so scrollToMyPageAction can look up its target view after inflation.
     */
    private var viewLayout: LayoutHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model and its LiveData survive a configuration
        // change.
        viewModel = ViewModelProvider(this).get(MyPageViewModel::class.java)
        val context = requireContext()
        formatter = Formatter.create(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_my_page_module, inflater, container)
        viewLayout = holder
        toolbar = holder.findView<Toolbar>(R.id.toolbar).also { setupToolbar(it) }
        // Starts busy; onChanged switches it to idle when the first profile emission arrives, even
        // if that emission is null.
        loadingStateView = holder.findView<LoadingStateView>(R.id.loading_state)?.apply {
            state = LoadingState.BUSY
        }
        loggedInLayout = holder.findView(R.id.layout_logged_in)
        swipeRefreshLayout = holder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.apply {
            // Sets how far the user must pull, in pixels, before a refresh fires. A completed pull
            // calls startSync.
            setDistanceToTriggerSync(600)
        }
        // Stays disabled until onChanged receives a non-null user, so logged-out users cannot
        // start a sync by pulling.
        swipeRefreshLayout?.isEnabled = false
        swipeRefreshLayout?.setOnRefreshListener { startSync() }
        myPageViews = ArrayList()
        adMobViews = ArrayList()
        // The checks are independent ifs rather than else branches, so a view implementing several
        // interfaces lands in every matching slot. If more than one LatestTourView or
        // ViewRangerBannerView is present, the last one found wins.
        contentContainer =
            holder.findView<ViewGroup>(R.id.content_container)?.also { viewGroup ->
                viewGroup.getChildViews()?.forEach { view ->
                    if (view is MyPageView) {
                        myPageViews?.add(view)
                        view.provideListener(this)
                    }
                    if (view is AdMobView) {
                        adMobViews?.add(view)
                    }
                    if (view is LatestTourView) {
                        latestTourView = view.also {
                            it.provideListener(this)
                        }
                    }
                    if (view is ViewRangerBannerView) {
                        viewRangerView = view.also {
                            it.provideListener(this)
                        }
                    }
                }
            }
        // Header children are checked only for MyPageView, so ads, tour and banner views placed in
        // the header are not collected.
        holder.findView<ViewGroup>(R.id.content_header_container)?.getChildViews()?.forEach { view ->
            if (view is MyPageView) {
                myPageViews?.add(view)
                view.provideListener(this)
            }
        }
        // Disabled until a sync finishes for a logged-in user; onStatusChanged toggles it together
        // with the sync button.
        dmsUserGroupView = holder.findView<View>(R.id.view_usergroup)?.apply {
            isEnabled = false
        }
        publicProfileLink = holder.findView<TextView>(R.id.user_public_profile_link)
        btnLogin = holder.findView<StandardButton>(R.id.my_page_login_button)
        // Uses whatever user is stored at this point. On first creation that is null, so the
        // logged-out header state is shown.
        updateHeaderLinks()
        btnSynchronize = holder.findView<View>(R.id.button_synchronize)?.apply {
            this.setOnClickListener { startSync() }
        }
        val buttonCreateList = holder.findView<StandardButton>(R.id.button_create_list)
        buttonCreateList?.setOnClickListener { onMyPageAction(MyPageAction.CREATE_BASKET) }
        // The create-list button is hidden only when no pro upgrades are purchasable and the
        // account is not pro. For example, no upgrades available but a pro account gives VISIBLE,
        // and upgrades available with a free account also gives VISIBLE.
        UserBarrier.observeProFlag(this) { isProAccount ->
            if (buttonCreateList != null) {
                buttonCreateList.visibility =
                    if (PurchaseSettings.proAccountUpgradesAvailable(requireContext()).not() && !isProAccount) View.GONE else View.VISIBLE
            }
        }
        // Hidden until showProgress(false) reveals it on the first profile emission.
        contentContainer?.visibility = View.INVISIBLE
        btnLogout = holder.findView(R.id.my_page_logout)
        loggedOutLayout = holder.findView(R.id.layout_logged_out)
        communityHeader = holder.findView<ImageView>(R.id.my_page_community_header)?.also {
            // The community header is hidden only on tablets in portrait; phones and tablets in
            // landscape keep it.
            if (ScreenUtils.isTablet(requireContext()) && !ScreenUtils.isLandscape(requireActivity())) {
                it.visibility = View.GONE
            }
        }

        holder.findView<StandardButton>(R.id.button_sign_in)?.setOnClickListener {
            onMyPageAction(MyPageAction.OPEN_LOGIN)
        }
        holder.findView<StandardButton>(R.id.button_register)?.let { button ->
            button.setOnClickListener {
                // Without a connection, an informational dialog is shown with a null tag. onClick
                // reacts only to TAG_LOGOUT_DIALOG, so this dialog's button just closes it.
                if (NetworkUtils.isConnected(button.context)) {
                    onMyPageAction(MyPageAction.OPEN_REGISTER)
                } else {
                    val title = getString(R.string.no_internet_connect)
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(title)
                            .positiveButton(getString(R.string.ok))
                            .build(), null
                    )
                }
            }
            // Looks up an optional string resource by name and, when the listener fires, puts the
            // result on the register button. The fixed layout text remains until then.
            ResourceUtils.tryToFetchStringWithId(
                requireContext(),
                "customer_wording__already_registered",
                object : ResultListener<String?> {
                    override fun onResult(result: String?) {
                        button.text = result
                    }
                })
        }
        holder.findView<StandardButton>(R.id.button_see_all_benefits).let { button ->
            if (!button.resources.getBoolean(R.bool.destination_app__enabled)) {
                button.setOnClickListener {
                    if (NetworkUtils.isConnected(button.context)) {
                        val registrationUrl =
                            OAX(button.context).projectX()
                                .portalPageUrl(ProjectModuleX.PortalPage.COMMUNITY)
                        fragmentNavigator.navigateTo(
                            WebViewModuleFragment.webPage(
                                registrationUrl,
                                button.resources.getString(R.string.community)
                            ), null
                        )
                    } else {
                        val title = getString(R.string.no_internet_connect)
                        showDialog(
                            AlertDialogFragment.builder()
                                .title(title)
                                .positiveButton(getString(R.string.ok))
                                .build(), null
                        )
                    }
                }
            } else {
                button.visibility = View.GONE
            }
        }
        updateHeaderLinks()
        onViewAttached(contentContainer)
        return holder.containerView
    }

    override fun onResume() {
        super.onResume()
        // Registers for sync events, then pushes the current status at once, so a sync that
        // started or finished while the fragment was paused is reflected without waiting for the
        // next event.
        RepositoryManager.instance(context).registerSyncStatusListener(this)
        onStatusChanged(
            SyncAuthority.COMMUNITY, RepositoryManager.instance(context)
                .getSyncStatus(SyncAuthority.COMMUNITY)
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so no sync callbacks reach the fragment while
        // it is paused.
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    override fun onDestroyView() {
        // Clears snackbarSync as well as dismissing it. After the view is recreated,
        // createOrUpdateSnackbar then builds a new snackbar instead of updating one attached to
        // the old view.
        dismissSnackbar()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hides the content behind the busy state until onChanged receives the first profile.
        showProgress(true)
        // Registers this fragment as the observer, so every profile emission runs
        // onChanged(User?).
        viewModel.userProfile().observe(safeViewLifecycleOwner, this)
        viewModel.latestTour().observe(safeViewLifecycleOwner, object : Observer<OoiDetailed?> {
            override fun onChanged(ooi: OoiDetailed?) {
                latestTourView?.apply(
                    oa,
                    OAGlide.with(this@MyPageModuleFragment),
                    Formatter.create(requireContext()),
                    ooi
                )
            }
        })
        viewModel.viewRangerIncentiveBanner().observe(
            safeViewLifecycleOwner,
            object : Observer<ViewRangerBanner?> {
                override fun onChanged(viewRangerBanner: ViewRangerBanner?) {
                    viewRangerView?.apply(
                        oa,
                        OAGlide.with(this@MyPageModuleFragment),
                        Formatter.create(requireContext()),
                        viewRangerBanner
                    )
                }
            })
        // Chooses the wording of the logout confirmation. Any offline maps (count above zero) use
        // alert_signout, and none uses alert_signout_basic. btnLogout has no click listener until
        // this LiveData emits.
        viewModel.offlineMaps().observe(safeViewLifecycleOwner, Observer { offlineMapsData ->
            if (offlineMapsData.mapsCount() > 0) {
                applyLogoutClickListener(false)
            } else {
                applyLogoutClickListener(true)
            }
        })
    }

    /**
     * Each profile emission re-runs the whole page setup. The gallery helpers check for existing
     * child fragments, so repeated emissions do not stack duplicates.
     */
    override fun onChanged(newUser: User?) {
        loadingStateView?.state = LoadingState.IDLE
        val manager = RepositoryManager.instance(context)
        showProgress(false)
        // A null user or a missing membership counts as not pro.
        val isProUser = newUser?.membership?.isProUser ?: false
        // Ads are adapted only when a user is present; on a null emission they keep their previous
        // state.
        newUser?.let { adMobViews?.let { it1 -> AdViewHelper.adaptToState(context, isProUser, it1) } }

        // The logged-out layout appears only when there is no user and the community feature is
        // enabled. With community disabled, a null user still gets the logged-in layout and all
        // three galleries.
        if (newUser == null && resources.getBoolean(R.bool.community__enabled)) {
            loggedInLayout?.visibility = View.GONE
            loggedOutLayout?.visibility = View.VISIBLE
        } else {
            loggedInLayout?.visibility = View.VISIBLE
            loggedOutLayout?.visibility = View.GONE

            showRecentlyViewed()
            showOwnAndStarredBaskets()
            showMediaGalleryTeaser()
        }
        // Stores the new user before the status refresh below, because onStatusChanged and
        // updateHeaderLinks read the field rather than the parameter.
        if (newUser == null) {
            this.user = null
            btnSynchronize?.visibility = View.GONE
            swipeRefreshLayout?.isEnabled = false
        } else {
            this.user = newUser
            btnSynchronize?.visibility = View.VISIBLE
            swipeRefreshLayout?.isEnabled = true
        }
        // Re-evaluates the sync UI for the new login state. When a sync is running,
        // onStatusChanged already calls apply for a non-null user, so the views can be bound twice
        // in one emission.
        onStatusChanged(
            SyncAuthority.COMMUNITY,
            manager.getSyncStatus(SyncAuthority.COMMUNITY)
        )
        apply(newUser, manager.getSyncStatus(SyncAuthority.COMMUNITY))
    }

    /**
     * Both branches set the same yes/no dialog under TAG_LOGOUT_DIALOG and differ only in the
     * title. basic is true when there are no offline maps.
     */
    private fun applyLogoutClickListener(basic: Boolean) {
        if (basic) {
            btnLogout?.setOnClickListener {
                showDialog(
                    AlertDialogFragment.builder()
                        .title(resources.getString(R.string.alert_signout_basic))
                        .positiveButton(getString(R.string.yes))
                        .neutralButton(getString(R.string.no))
                        .build(), TAG_LOGOUT_DIALOG
                )
            }
        } else {
            btnLogout?.setOnClickListener {
                showDialog(
                    AlertDialogFragment.builder()
                        .title(resources.getString(R.string.alert_signout))
                        .positiveButton(getString(R.string.yes))
                        .neutralButton(getString(R.string.no))
                        .build(), TAG_LOGOUT_DIALOG
                )
            }
        }
    }

    /**
     * Resetting the flag lets the running-sync snackbar show again for a sync the user started.
     */
    private fun startSync() {
        snackbarHiddenByUser = false
        if (!RepositoryManager.instance(requireContext())
                .get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)
        ) {
            // Warns only when syncing images over mobile data is turned off and Wi-Fi is
            // unavailable. The toast is only a warning; the request at the end of the method is
            // sent either way.
            if (!ConnectivityUtils.isWifiAvailable(requireContext())) {
                Toast.makeText(context, R.string.sync_error_need_wifi, Toast.LENGTH_LONG).also {
                    // Raises the toast 120 dp above the bottom edge.
                    it.setGravity(
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                        0,
                        DisplayUtils.dpToPx(requireContext(), 120f)
                    )
                    it.show()
                }
            }
        }
        // Results come back through onStatusChanged via the registered listener.
        RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER)
    }

    /**
     * Adds the horizontal recently-viewed gallery (up to 5 items) only when its container is still
     * empty. The existing fragment is found by container id rather than by tag.
     */
    private fun showRecentlyViewed() {
        //Any call to get*() Method has to ensure that the Fragment is attached to an activity.
        // Otherwise getContext() will return null and raise an exception.
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        val myCollectionsFragment =
            childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container)
        // An existing fragment is left alone; a recreated view keeps the fragment restored by the
        // child fragment manager.
        if (myCollectionsFragment == null) {
            val myCollections =
                SnippetGalleryFragment.builder()
                    .setHeaderTitle(getString(R.string.recentlyViewed))
                    .setShowButton(true)
                    .setAutoHideIfEmpty(true)
                    .setBundleSource(
                        SnippetListFragment.newInstance()
                            .setMaxVisibleItems(5)
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(LinearLayout.HORIZONTAL)
                            .setDataSourceFromString(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                    )
                    .build()
            childFragmentManager.beginTransaction()
                .replace(R.id.my_page_recently_viewed_container, myCollections)
                .commit()
        }
    }

    /**
     * Adds the own-lists and starred-lists galleries, each guarded separately by its tag, so a
     * missing one is added without touching the other.
     */
    private fun showOwnAndStarredBaskets() {
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        // The tag check keeps repeated onChanged calls from adding a second copy. add is used, so
        // this check is the only guard against duplicates.
        if (childFragmentManager.findFragmentByTag(TAG_OWN_LISTS_FRAGMENT) == null) {
            // The list pages through the whole query (its "see all" shows every list); the gallery
            // shows the first 7.
            val ownListsDataSource =
                RepositoryQueryDataSource(
                    BasketsRepositoryQuery.builder()
                        .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                        .build()
                )
            val ownLists =
                SnippetGalleryFragment.builder()
                    .setHeaderTitle(getString(R.string.community_myCollections))
                    .setShowButton(true)
                    .setAutoHideIfEmpty(true)
                    .setMaxVisibleCount(7)
                    .setBundleSource(
                        SnippetListFragment.newInstance()
                            .setMaxVisibleItems(11)
                            .setBackgroundColor(R.color.oa_white)
                            .setOrientation(LinearLayout.VERTICAL)
                            .setItemsClickableAndLongClickable(true, false)
                            .setSwipeToRefresh(false)
                            .setNestedScrollingEnabled(false)
                            .setDataSource(ownListsDataSource)
                    )
                    .build()
            childFragmentManager.beginTransaction()
                .add(R.id.my_page_own_lists_container, ownLists, TAG_OWN_LISTS_FRAGMENT)
                .commit()
        }

        // Uses the same display settings as own lists, but the source is the starred-basket query.
        if (childFragmentManager.findFragmentByTag(TAG_STARRED_LISTS_FRAGMENT) == null) {
            val starredListsDataSource =
                RepositoryQueryDataSource(StarredBasketsRepositoryQuery.builder().build())
            val starredLists =
                SnippetGalleryFragment.builder()
                    .setHeaderTitle(getString(R.string.starredLists))
                    .setShowButton(true)
                    .setAutoHideIfEmpty(true)
                    .setMaxVisibleCount(7)
                    .setBundleSource(
                        SnippetListFragment.newInstance()
                            .setMaxVisibleItems(11)
                            .setBackgroundColor(R.color.oa_white)
                            .setOrientation(LinearLayout.VERTICAL)
                            .setItemsClickableAndLongClickable(true, false)
                            .setSwipeToRefresh(false)
                            .setNestedScrollingEnabled(false)
                            .setDataSource(starredListsDataSource)
                    )
                    .build()
            childFragmentManager.beginTransaction()
                .add(R.id.my_page_starred_lists_container, starredLists, TAG_STARRED_LISTS_FRAGMENT)
                .commit()
        }
    }

    private fun showMediaGalleryTeaser() {
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        // The tag set here is also what onSeeAllRequested compares against to route "see all" to
        // the images action.
        if (childFragmentManager.findFragmentByTag(TAG_MEDIA_GALLERY_TEASER_FRAGMENT) == null) {
            val galleryFragment =
                SnippetGalleryFragment.builder()
                    .setHeaderTitle(getString(R.string.media))
                    .setShowButton(true)
                    .setAutoHideIfEmpty(true)
                    .setBundleSource(
                        SnippetListFragment.newInstance()
                        .setMaxVisibleItems(3)
                        .setOrientation(LinearLayout.HORIZONTAL)
                        .setItemsClickableAndLongClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setDataSourceFromRepositoryQuery(ImagesRepositoryQuery.builder().build())
                )
                .build()
            childFragmentManager.beginTransaction()
                .replace(R.id.my_page_media_gallery_teaser, galleryFragment, TAG_MEDIA_GALLERY_TEASER_FRAGMENT)
                .commit()
        }
    }

    /**
     * Handles only the logout dialog. A positive answer dismisses the snackbar, shows progress and
     * adds the headless logout fragment under TAG_LOGOUT_FRAGMENT. Any other button just closes
     * the dialog.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        //Any call to get*() Method has to ensure that the Fragment is attached to an activity.
        // Otherwise getContext() will return null and raise an exception.
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        if (TAG_LOGOUT_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dismissSnackbar()
                showProgress(true)
                // While this tagged fragment is attached, onStatusChanged ignores every event. It
                // is removed again in onLogoutResult.
                childFragmentManager.beginTransaction()
                    .add(HeadlessLogoutFragment.newInstance(), TAG_LOGOUT_FRAGMENT)
                    .commit()
            }
        }
    }

    //SnippetGalleryFragment.GalleryListener
    override fun onSeeAllRequested(fragment: SnippetGalleryFragment) {
        // Matched by fragment tag. The media teaser routes to the images action, and every other
        // gallery uses the shared navigation helper.
        if (fragment.tag == TAG_MEDIA_GALLERY_TEASER_FRAGMENT) {
            onMyPageAction(MyPageAction.OPEN_IMAGES)
        } else {
            AppNavigationUtils.handleSeeAllClick(this, fragment)
        }
    }

    //SnippetListFragment.ItemInfoListener
    override fun onItemInfo(fragment: SnippetListFragment, snippet: OoiSnippet) {
        AppNavigationUtils.handleOoiSnippetClick(fragment, snippet)
    }

    /**
     * Only community events delivered on the main thread are handled. Events arriving on another
     * thread are dropped, not posted, so the UI catches up on the next main-thread event or on
     * onResume.
     */
    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        if (authority == SyncAuthority.COMMUNITY && Looper.myLooper() == Looper.getMainLooper()) {
            if (childFragmentManager.findFragmentByTag(TAG_LOGOUT_FRAGMENT) == null) {
                // True only when exactly one repository was queried and it is BUDDY_BEACON. For
                // example, [BUDDY_BEACON] gives true and the sync is handled as not running, while
                // [BUDDY_BEACON, TOURS] gives false.
                val isBuddySync =
                    syncStatus.queriedRepositories.size == 1 && syncStatus.queriedRepositories[0] == Repository.Type.BUDDY_BEACON

                if (syncStatus.isRunning && !isBuddySync) {
                    // A running sync forces the logged-in layout and locks the refresh gesture,
                    // the sync button and the user-group view until it ends.
                    loggedInLayout?.visibility = View.VISIBLE
                    loggedOutLayout?.visibility = View.GONE

                    // Stops the pull spinner, because progress is shown in the snackbar instead.
                    swipeRefreshLayout?.isRefreshing = false
                    swipeRefreshLayout?.isEnabled = false

                    btnSynchronize?.isEnabled = false
                    dmsUserGroupView?.isEnabled = false

                    if (!snackbarHiddenByUser) {
                        val snackbar: Snackbar? = createOrUpdateSnackbar(
                            getTranslation(syncStatus.currentRepository), true
                        )
                        // The collapse action records that the user hid it, so later running
                        // events skip the snackbar until startSync resets the flag.
                        ScreenUtils.setMaxLines(snackbar?.setAction(R.string.showLess) {
                            snackbarHiddenByUser = true
                            dismissSnackbar()
                        }, 1)
                    }
                    // Re-binds the profile views with a fresh status from the manager rather than
                    // the event object.
                    user?.let {
                        val manager = RepositoryManager.instance(context)
                        apply(it, manager.getSyncStatus(SyncAuthority.COMMUNITY))
                    }
                } else {
                    // Reached when no sync is running or the only sync is the buddy beacon.
                    if (user != null) {
                        swipeRefreshLayout?.isEnabled = true

                        btnSynchronize?.isEnabled = true
                        dmsUserGroupView?.isEnabled = true

                        if (syncStatus.syncError == null) {
                            // One is subtracted while a track is being recorded. For example, 3
                            // unsynced with recording gives 2 and a pending snackbar, and 1 with
                            // recording gives 0 and dismisses it.
                            var unsyncedObjectIdsCount = syncStatus.unsyncedObjectIdsCount
                            if (TrackingSettings(requireContext()).isRecording()) {
                                unsyncedObjectIdsCount--
                            }
                            if (unsyncedObjectIdsCount > 0 && user != null) {
                                createOrUpdateSnackbar(
                                    PlaceholderFormatter.from(
                                        requireContext(),
                                        R.plurals.sync_pending_element_quantity,
                                        unsyncedObjectIdsCount).format(), false
                                )?.setAction(R.string.view) {
                                    // The "view" action opens the baskets destination.
                                    val listsDestination = BasketsDestination.create()
                                    fragmentNavigator.navigateTo(listsDestination, null)
                                }
                            } else {
                                dismissSnackbar()
                            }

                            val manager = RepositoryManager.instance(context)
                            apply(user, manager.getSyncStatus(SyncAuthority.COMMUNITY))
                            //reload latest tour and view ranger banner
                            viewModel.reloadLatestTour()
                            viewModel.reloadViewRangerIncentiveBanner()

                        } else {
                            // A sync error with a user message shows it in up to 3 lines with a
                            // retry action that calls startSync. An error without a message simply
                            // clears the snackbar.
                            val message: String? = syncStatus.syncError?.userErrorMessage(context)
                            if (message != null) {
                                val snackbar: Snackbar? = createOrUpdateSnackbar(message, false)
                                ScreenUtils.setMaxLines(snackbar, 3)
                                snackbar?.setAction(R.string.action_try_reload) {
                                    startSync()
                                }
                                val manager = RepositoryManager.instance(context)
                                apply(user, manager.getSyncStatus(SyncAuthority.COMMUNITY))
                            } else {
                                dismissSnackbar()
                            }
                        }
                    } else {
                        // No user and no running sync: the refresh gesture is locked and any
                        // snackbar is removed.
                        swipeRefreshLayout?.isRefreshing = false
                        swipeRefreshLayout?.isEnabled = false
                        dismissSnackbar()
                    }
                }
            }
        }
    }

    /**
     * Hands the action the current user, which may be null, and the shared elements collected from
     * the page views.
     */
    override fun onMyPageAction(action: MyPageAction) {
        action.handle(this, user, getSharedElements())
    }

    /**
     * Maps the scroll actions to their target views; any other action maps to 0 and is only
     * logged. The page scrolls to the target's top minus 20 dp. For example, a top of 800 px at 3x
     * density scrolls to 740 px.
     */
    fun scrollToMyPageAction(action: MyPageAction) {
        val viewId = when (action) {
            MyPageAction.SCROLL_TO_BASKETS -> R.id.my_page_own_lists_container
            MyPageAction.SCROLL_TO_CONTRIBUTIONS -> R.id.my_page_lower_additional_buttons_view
            MyPageAction.SCROLL_TO_MEDIA -> R.id.my_page_media_gallery_teaser
            else -> 0
        }
        if (viewId == 0) {
            Logger.debug(
                javaClass.name,
                "Action is not implemented yet or action is not a scroll action!"
            )
        } else {
            val view = viewLayout?.findView<View>(viewId)
            view?.let {
                val yAxisBuffer = DisplayUtils.dpToPx(requireContext(), 20f)
                loggedInLayout?.smoothScrollTo(0, it.top - yAxisBuffer)
            }
        }
    }

    /**
     * Opens the URL under the welcome title, then resets the logged-in page to the top.
     */
    override fun openWebView(url: String) {
        fragmentNavigator.navigateTo(WebViewModuleFragment.webPage(url, getString(R.string.welcome)), null)
        loggedInLayout?.scrollTo(0, 0)
    }

    /**
     * Collects shared elements from every page view that is itself a SharedElementsHolder and
     * forwards the extras. Null results are skipped, and the list is empty when no views are
     * collected.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val list = ArrayList<Pair<View, String>>()
        myPageViews?.forEach { myPageView ->
            if (myPageView is Transitions.SharedElementsHolder) {
                (myPageView as Transitions.SharedElementsHolder).getSharedElements(*extras)?.let {
                    list.addAll(it)
                }
            }
        }
        return list
    }

    //LatestTourActionListener
    override fun onLatestTourAction(action: LatestTourAction, snippet: OoiSnippet?) {
        action.handle(this, snippet)
    }

    /**
     * Removes the headless logout fragment, which lets onStatusChanged handle sync events again.
     * commitAllowingStateLoss lets the removal go through even after the state has been saved.
     */
    override fun onLogoutResult(fragment: HeadlessLogoutFragment, logoutResult: LogoutResult?) {
        //Any call to get*() Method has to ensure that the Fragment is attached to an activity.
        // Otherwise getContext() will return null and raise an exception.
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Does nothing unless both the content container and the loading view were found. The content
     * is hidden, not removed, so its layout stays in place.
     */
    private fun showProgress(progress: Boolean) {
        if (contentContainer != null && loadingStateView != null) {
            if (progress) {
                contentContainer!!.visibility = View.INVISIBLE
                loadingStateView?.state = LoadingState.BUSY
            } else {
                contentContainer!!.visibility = View.VISIBLE
                loadingStateView?.state = LoadingState.IDLE
            }
        }
    }

    /**
     * One Glide request manager is shared by all page views for this pass. updateHeaderLinks runs
     * afterwards because the stored user may have changed.
     */
    private fun apply(profile: User?, syncStatus: SyncStatus) {
        val glide = OAGlide.with(this)
        myPageViews?.forEach {
            it.apply(oa, glide, formatter, profile, syncStatus)
        }
        updateHeaderLinks()
    }

    /**
     * Reads the stored user field. When it is null and the destination-app flag is off, the login
     * button's visibility is left as it was.
     */
    private fun updateHeaderLinks() {
        if (user != null) {
            publicProfileLink?.setOnClickListener {
                onMyPageAction(MyPageAction.OPEN_PROFILE)
            }
            publicProfileLink?.visibility = View.VISIBLE
            btnLogin?.visibility = View.GONE
        } else {
            publicProfileLink?.visibility = View.GONE
            if (resources.getBoolean(R.bool.destination_app__enabled)) {
                btnLogin?.visibility = View.VISIBLE
                btnLogin?.setOnClickListener {
                    onMyPageAction(MyPageAction.OPEN_LOGIN)
                }
            }
        }
    }

    /**
     * A null type and any type not listed fall back to the generic running text. Each listed type
     * fills the "syncing" template with a localized name, except CONTENT_REACH, which inserts the
     * type's mIdentifier as it stands.
     */
    private fun getTranslation(type: Repository.Type?): String {
        if (type == null) {
            return getString(R.string.sync_running)
        }
        when (type) {
            Repository.Type.BASKETS -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.lists).format()
            Repository.Type.STARRED_BASKETS -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.starredLists).format()
            Repository.Type.TOURS -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.tours).format()
            Repository.Type.CONDITIONS -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.currentConditions).format()
            Repository.Type.IMAGES -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.images).format()
            Repository.Type.OFFLINE -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.offline_content).format()
            Repository.Type.COMMENTS -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.comments).format()
            Repository.Type.USER_PROFILE -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.profile).format()
            Repository.Type.PURCHASES -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(R.string.community_purchases).format()
            Repository.Type.CONTENT_REACH -> return PlaceholderFormatter.from(
                requireContext(),
                R.string.syncing
            ).valueParam(type.mIdentifier).format()
            else -> return getString(R.string.sync_running)
        }
    }

    /**
     * Returns null only when no snackbar exists and the fragment has no view. Callers therefore
     * use safe calls when setting actions or line limits.
     */
    private fun createOrUpdateSnackbar(
        text: String,
        runningProgress: Boolean
    ): Snackbar? {
        if (snackbarSync == null) {
            view?.let {
                snackbarSync = ScreenUtils.showSnackbar(requireContext(), it, text, runningProgress)
            }
        } else {
            snackbarSync?.let {
                ScreenUtils.updateSnackbar(it, text, runningProgress)
            }
        }
        return snackbarSync
    }

    /**
     * Setting the field to null is what makes the next createOrUpdateSnackbar build a fresh
     * snackbar.
     */
    private fun dismissSnackbar() {
        snackbarSync?.dismiss()
        snackbarSync = null
    }

    companion object {
        /**
         * Fragment tags. The two used for lookups, the logout fragment and the galleries, must
         * stay unique within the child fragment manager, or the duplicate checks will match the
         * wrong fragment.
         */
        private const val TAG_LOGOUT_DIALOG = "logout_dialog"
        private const val TAG_LOGOUT_FRAGMENT = "logout_fragment"
        private const val TAG_MEDIA_GALLERY_TEASER_FRAGMENT = "media_gallery_teaser"
        private const val TAG_OWN_LISTS_FRAGMENT = "own_lists"
        private const val TAG_STARRED_LISTS_FRAGMENT = "starred_lists"

        /**
         * Returns a new instance of [MyPageModuleFragment].
         */
        @JvmStatic
        fun newInstance(): MyPageModuleFragment {
            // Stores the title resource id under the "module_title_id" argument key.
            MyPageModuleFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.myPage)
                }
                // This return exits newInstance from inside apply, handing back the configured
                // fragment.
                return this
            }
        }
    }
}
