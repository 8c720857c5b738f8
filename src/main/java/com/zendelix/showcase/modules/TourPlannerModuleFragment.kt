/*
 * Drives a route-planning screen where the user builds a tour out of segments by long-pressing the
 * map, dragging markers, picking search suggestions or choosing actions in a snippet's info view.
 * Every edit is handed to TourPlannerViewModel, and this fragment reacts to what the view model
 * publishes: progress state, routing category, the tour itself, camera position, navigation and
 * notification events. onCreateView wires the views and adds the segment list, search bar and
 * suggestion list as child fragments on first creation only. onActivityCreated subscribes to the
 * view model, and onChanged(Tour) redraws buttons, the elevation profile and the map feature data.
 * Dialogs are told apart by tag and answered in onClick, and saving, tracking and adding a third
 * segment in branded builds go through a login check first.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import com.zendelix.showcase.framework.util.LocationConverter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.formatter.Formatter
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.content.edit.EditWaypointBottomSheetDialogFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.BackStackChangeListener
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.VibratorUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.navigation.NavigationHelper
import com.zendelix.showcase.search.SearchFragment
import com.zendelix.showcase.search.SuggestFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.tourplanner.SegmentUtils
import com.zendelix.showcase.tourplanner.TourPlannerSegmentsFragment
import com.zendelix.showcase.tourplanner.TourPlannerViewModel
import com.zendelix.showcase.trackrecorder.TrackingCoordinator

@Suppress("TooManyFunctions", "LargeClass")
class TourPlannerModuleFragment : SplitScreenModuleFragment(),
    AlertDialogFragment.Listener,
    BaseFragment.BackPressListener,
    CategoryTreePickerModuleFragment.Listener,
    EditWaypointBottomSheetDialogFragment.Listener,
    Observer<Tour>,
    SearchFragment.Listener,
    SuggestFragment.Listener,
    SuggestPickerModuleFragment.Listener,
    ToolsCardView.ActionListener,
    TourPlannerSegmentsFragment.Listener {

    /**
     * The enum names double as the string tags passed to ToolsCardView.addAction, so a clicked
     * view's tag can be turned back into an action in onToolActionClick.
     */
    private enum class MapToolbarAction {
        SELECT_CATEGORY, UNDO, REDO, TOGGLE_ROUTING_ENGINE;

        companion object {
            /**
             * valueOf throws IllegalArgumentException for a name that is not a constant, and the
             * catch turns that into null. For example "UNDO" maps to UNDO, while any other tag
             * yields null and the null branch of onToolActionClick ignores it.
             */
            fun from(name: String): MapToolbarAction? {
                return try {
                    MapToolbarAction.valueOf(name)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    /**
     * Created in onCreate and scoped to this fragment, so it outlives view re-creation. Touching
     * it before onCreate throws, because it is lateinit.
     */
    private lateinit var viewModel: TourPlannerViewModel

    private lateinit var formatter: Formatter

    /**
     * Holds the last tour delivered to onChanged and is null until the first emission. The switch
     * from null to non-null is what triggers adding the starting and end points. Save and tracking
     * actions do nothing while it is null, and addSegmentWithLoginCheck counts its segments.
     */
    private var tour: Tour? = null
    /**
     * Assigned in onCreateView and used to decide whether the first-launch and beeline dialogs may
     * appear, and to suppress them once their checkbox is ticked.
     */
    private var dialogSettings: DialogSettings? = null

    private var toolsCardView: ToolsCardView? = null
    private var searchFragment: SearchFragment? = null

    private var suggestFragment: SuggestFragment? = null

    private var elevationProfileView: OoiElevationProfileView? = null
    private var toolbarEnd: Toolbar? = null
    private var fabMapListSwitch: FloatingActionButton? = null
    /**
     * Either created fresh or looked up by TAG_WAY_POINTS_FRAGMENT after re-creation. Its
     * userVisibleHint records whether the list is showing, which decides whether camera moves are
     * deferred.
     */
    private var segmentsFragment: TourPlannerSegmentsFragment? = null

    /**
     * Controls the container holding the segment list. It is hidden or expanded by the navigation
     * items unless padding is disabled, in which case it stays permanently expanded.
     */
    private var wayPointsBottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = null

    /**
     * The action layout holds two mutually exclusive children. The help container shows while the
     * tour has no length, and the button container with save and start tracking shows once it
     * does.
     */
    private var actionLayout: View? = null
    private var actionLayoutHelpContainer: View? = null
    private var actionLayoutButtonContainer: View? = null
    private var btnSave: StandardButton? = null
    private var btnStartTracking: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider(this) ties the view model to this fragment's store, so the tour, undo
        // history and routing state survive a configuration change.
        viewModel = ViewModelProvider(this).get(TourPlannerViewModel::class.java)
        // Used only when binding the elevation profile in onChanged.
        formatter = Formatter.create(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // LayoutHolder wraps the inflated layout. Its containerView is the root returned at the
        // end, and its findView lookups fill the view fields below.
        val layout = LayoutHolder.inflate(R.layout.fragment_tour_planner_module, inflater, container)

        // The end toolbar lives inside the included app_bar_end layout. It receives the tour
        // planner menu when padding is disabled.
        toolbarEnd = layout.findView<View>(R.id.app_bar_end).findViewById(R.id.toolbar)

        elevationProfileView = layout.findView(R.id.elevation_profile_view)
        // Simplification of the elevation profile is switched off.
        elevationProfileView?.setSimplificationEnabled(false)
        // The listener fades the tools card in or out when the profile opens or closes, in compact
        // layouts only.
        elevationProfileView?.setListener(ElevationProfileListener(this))

        fabMapListSwitch = layout.findView(R.id.fab_map_list_switch)
        // Starts transparent; getMapUIConfiguration animates its alpha to 1 or 0 depending on
        // whether the map is shown.
        fabMapListSwitch?.alpha = 0f

        toolsCardView = layout.findView(R.id.tools_card_view)
        // The category action is added first and with an extra true flag. Its view is looked up
        // later by SELECT_CATEGORY to swap in the routing category's icon.
        toolsCardView?.let { tcv ->
            // add fixed category icon
            tcv.addAction(R.drawable.ic_tour_planner_default_category, MapToolbarAction.SELECT_CATEGORY.name, true)
        }
        // add undo and redo icons
        toolsCardView?.addAction(R.drawable.ic_undo_white_24dp, MapToolbarAction.UNDO.name)
        toolsCardView?.addAction(R.drawable.ic_redo_white_24dp, MapToolbarAction.REDO.name)

        // add toggle routing engine
        toolsCardView?.let { tcv ->
            tcv.addAction(if (viewModel.isRoutingEngineEnabled) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white, MapToolbarAction.TOGGLE_ROUTING_ENGINE.name)
        }
        // Every tool tap arrives in onToolActionClick with the action's enum name as tag.
        toolsCardView?.actionListener = this
        toolsCardView?.isClickable = true

        actionLayout = layout.findView(R.id.action_layout)
        actionLayoutHelpContainer = layout.findView(R.id.action_layout_help_container)
        // The help container is marked selected as soon as it is found.
        actionLayoutHelpContainer?.isSelected = true
        actionLayoutButtonContainer = layout.findView(R.id.action_layout_button_container)
        btnSave = layout.findView(R.id.button_save)
        // Saving goes through the login barrier before asking the view model to save and exit.
        btnSave?.setOnClickListener {
            saveWithLoginCheck()
        }

        btnStartTracking = layout.findView(R.id.button_start_tracking)
        // The tracking button only exists in builds whose track_recorder__enabled flag is true;
        // otherwise it is GONE and never clicked.
        btnStartTracking?.visibility =
                if (resources.getBoolean(R.bool.track_recorder__enabled)) View.VISIBLE else View.GONE
        btnStartTracking?.setOnClickListener {
            startTrackingWithLoginCheck()
        }

        // label the start tracking button as navigation button if navigation is enabled
        if (NavigationHelper.isNavigationEnabled(requireContext())) {
            btnStartTracking?.setText(R.string.routeplanner_startnav)
        }

        // The search fragment's tag tells first creation apart from re-creation. After re-creation
        // the child fragment manager already holds the restored children, so they are looked up
        // instead of being added a second time.
        searchFragment = childFragmentManager.findFragmentByTag(TAG_SEARCH_FRAGMENT) as? SearchFragment
        if (searchFragment == null) {
            segmentsFragment = TourPlannerSegmentsFragment.newInstance()
            // All suggestion types except TOUR and SEARCH are offered in the inline suggestion
            // list.
            val suggestTypes: MutableSet<Suggestion.Type> = Suggestion.Type.values().toMutableSet()
            suggestTypes.remove(Suggestion.Type.TOUR)
            suggestTypes.remove(Suggestion.Type.SEARCH)
            // The second argument to SuggestFragment.newInstance is true.
            suggestFragment = SuggestFragment.newInstance(
                    SuggestQuery.builder().types(suggestTypes).build(),
                    true
            )

            val searchFragment = SearchFragment.newInstance(
                    getString(R.string.search_placeholder),
                    true, true
            )
            // The field is assigned from a local so the null checks below work on a stable value.
            this.searchFragment = searchFragment

            val wayPointsFragment = segmentsFragment
            val suggestFragment = suggestFragment

            // All three children are added together in one transaction, and only when
            // canCommitTransaction allows it. The suggest fragment starts hidden and is shown on
            // SearchFragment.Action.OPEN. commitNow makes the children exist before the rest of
            // this method runs.
            if (wayPointsFragment != null && searchFragment != null && suggestFragment != null
                && LocationConverter.canCommitTransaction(this)
            ) {
                childFragmentManager
                        .beginTransaction()
                        .add(R.id.fragment_container_way_point_list, wayPointsFragment, TAG_WAY_POINTS_FRAGMENT)
                        .add(R.id.fragment_container_app_bar_start, searchFragment, TAG_SEARCH_FRAGMENT)
                        .add(R.id.fragment_container_suggest, suggestFragment, TAG_SUGGEST_FRAGMENT)
                        .hide(suggestFragment)
                        .commitNow()
            }
        } else {
            // These are hard casts, so they throw if the tag is absent. They rely on the three
            // children having been added together, which the search fragment's presence indicates.
            suggestFragment = childFragmentManager.findFragmentByTag(TAG_SUGGEST_FRAGMENT) as SuggestFragment
            segmentsFragment = childFragmentManager.findFragmentByTag(TAG_WAY_POINTS_FRAGMENT) as TourPlannerSegmentsFragment
        }

        // The suggestion list slides in from the bottom when shown.
        suggestFragment?.enterTransition = Slide(Gravity.BOTTOM)

        // Every back-stack change refreshes the navigation host so the map configuration is
        // recomputed. When the stack empties, the keyboard is hidden and the search toolbar reset.
        // observeTag is passed TAG_SUGGEST_FRAGMENT, the name given to the back-stack entry that
        // shows the suggestion list.
        childFragmentManager.addOnBackStackChangedListener(object : BackStackChangeListener(this) {
            override fun onBackStackChanged(name: String?, previousName: String?, count: Int, previousCount: Int) {
                navigationHost.refresh()
                if (count == 0) {
                    searchFragment?.hideKeyboard()
                    searchFragment?.resetToolbar()
                }
            }
        }.observeTag(TAG_SUGGEST_FRAGMENT))

        val wayPointsContainer = layout.findView<FrameLayout>(R.id.fragment_container_way_point_list)
        wayPointsBottomSheetBehavior = BottomSheetBehavior.from(wayPointsContainer)
        // skipCollapsed makes a hideable sheet go straight from expanded to hidden without a
        // collapsed stop.
        wayPointsBottomSheetBehavior?.skipCollapsed = true
        wayPointsBottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // When the user hides the sheet, the map item becomes active so the navigation
                // view matches what is on screen.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    navigationView?.setActiveItem("navigation_item_map", true)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        // With padding disabled, the list is permanently expanded, cannot be hidden and gets a
        // peek height equal to the screen height in pixels. Otherwise it is hideable and driven by
        // the active navigation item.
        if (isPaddingDisabled) {
            wayPointsBottomSheetBehavior?.isHideable = false
            wayPointsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            wayPointsBottomSheetBehavior?.peekHeight = context?.resources?.displayMetrics?.heightPixels ?: 0
        } else {
            wayPointsBottomSheetBehavior?.isHideable = true
        }

        // Switching to the list item expands the sheet and marks the segments fragment visible;
        // any other item hides the sheet and clears the flag. takeIf skips setting the hint when
        // it already holds that value. Nothing happens here with padding disabled, since the sheet
        // is then fixed.
        setOnActiveChangedListener(object : SplitScreenModuleFragment.OnActiveChangedListener {
            override fun onActiveChanged(tag: String?, active: Boolean) {
                if (!isPaddingDisabled) {
                    if (NAVIGATION_ITEM_LIST_TAG == tag) {
                        segmentsFragment?.takeIf { !it.userVisibleHint }?.apply {
                            segmentsFragment?.userVisibleHint = true
                        }
                        wayPointsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                    } else {
                        segmentsFragment?.takeIf { it.userVisibleHint }?.apply {
                            segmentsFragment?.userVisibleHint = false
                        }
                        wayPointsBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }
        })
        // The list container is handed to the superclass.
        setListContainer(layout.findView(R.id.fragment_container_list))

        // The application context is passed to DialogSettings rather than the activity.
        val settings = DialogSettings(requireActivity().applicationContext)
        dialogSettings = settings
        // The first-launch hint is skipped when state is being restored, so rotation does not show
        // it twice. Its checkbox is read in onClick to suppress it for good under the same key.
        if (savedInstanceState == null
            && settings.shouldShowDialog("tour_planner_first_launch_dialog")
        ) {
            showDialog(
                    AlertDialogFragment.builder()
                            .title(resources.getString(R.string.alert_routeplanner_firstlaunch_head))
                            .message(resources.getString(R.string.alert_routeplanner_firstlaunch_text))
                            .positiveButton(resources.getString(R.string.ok))
                            .cancelable(true)
                            .cancelableOnTouchOutside(true)
                            .checkBox(true)
                            .checkBoxText(resources.getString(R.string.notShowAnymore))
                            .build(),
                    TAG_TOUR_PLANNER_FIRST_LAUNCH_DIALOG
            )
        }
        // update the map configuration once the layout has been measured
        layout.containerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // The listener removes itself first so the refresh runs once, after the first layout
            // pass has measured the views that getMapUIConfiguration reads.
            override fun onGlobalLayout() {
                layout.containerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                navigationHost.refresh()
            }
        })
        return layout.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These observers use safeViewLifecycleOwner, so they are dropped with the view. Progress
        // state gates the UI: BUSY disables save, tracking and tools; IDLE re-enables buttons when
        // the tour is saved or savable; ERROR and null re-enable both buttons but keep the tools
        // unclickable.
        viewModel.progressState.observe(safeViewLifecycleOwner, Observer { state ->
            when (state) {
                MapViewModel.State.IDLE -> {
                    searchFragment?.setProgressVisible(false)
                    // Either condition enables the button. An already saved tour can be saved or
                    // tracked even if canSave is false.
                    btnSave?.isEnabled = viewModel.isAlreadySaved() || viewModel.canSave()
                    btnStartTracking?.isEnabled = viewModel.isAlreadySaved() || viewModel.canSave()
                    // only clickable while fully visible
                    toolsCardView?.isClickable = toolsCardView?.alpha == 1f
                }
                MapViewModel.State.BUSY -> {
                    searchFragment?.setProgressVisible(true)
                    btnSave?.isEnabled = false
                    btnStartTracking?.isEnabled = false
                    toolsCardView?.isClickable = false
                }
                MapViewModel.State.ERROR, null -> {
                    searchFragment?.setProgressVisible(false)
                    btnSave?.isEnabled = true
                    btnStartTracking?.isEnabled = true
                    toolsCardView?.isClickable = false
                }
                else -> {
                }
            }
        })

        // A local captured by the observer that remembers the last category id handled. Repeated
        // emissions of the same category do not toggle the routing engine again. It starts as null
        // each time onActivityCreated runs.
        var magnetCategoryId: String? = null
        // Categories whose routing name is in CATEGORY_NAMES_FOR_MAGNET_DISABLED force the engine
        // off; any other category forces it on. For example, switching to a category routed as
        // "kayak" while the engine is on calls onToolActionClick(TOGGLE_ROUTING_ENGINE), which
        // also swaps the icon and may show the beeline dialog.
        viewModel.selectedRoutingCategory.observe(safeViewLifecycleOwner, Observer { category ->
            (category as? CategoryTree)?.takeIf { it.id != magnetCategoryId }?.let { categoryTree ->
                magnetCategoryId = categoryTree.id
                // some categories are routed without snapping to the path network
                if (CATEGORY_NAMES_FOR_MAGNET_DISABLED.contains(categoryTree.routing.categoryName)) {
                    if (viewModel.isRoutingEngineEnabled) {
                        onToolActionClick(MapToolbarAction.TOGGLE_ROUTING_ENGINE.name)
                    }
                } else if (!viewModel.isRoutingEngineEnabled) {
                    onToolActionClick(MapToolbarAction.TOGGLE_ROUTING_ENGINE.name)
                }
            }
            // The category icon is loaded through OAGlide into the SELECT_CATEGORY action view on
            // every emission, not only on id changes. onLoadCleared is empty, so the last drawable
            // stays in place.
            category?.icon?.id?.let { iconId ->
                val imageView = toolsCardView?.getActionView(MapToolbarAction.SELECT_CATEGORY.name) as? ImageView
                if (imageView != null) {
                    OAGlide.with(this).load(OAImage.builder(iconId).build())
                            .into(object : CustomTarget<Drawable>() {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    imageView.setImageDrawable(resource)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                }
                            })
                }
            }
        })

        // Missing arguments or a missing key both yield false.
        val editingMode = arguments?.getBoolean(ARG_EDITING_MODE, false) ?: false
        // The tour id comes from "ooi_id", set by newInstance only when a tour id was given. This
        // fragment is itself the Observer<Tour>, so every emission lands in onChanged.
        viewModel.tour(arguments?.getString("ooi_id"), editingMode).observe(safeViewLifecycleOwner, this)

        // Camera updates are applied through the map controller once it is available. A null
        // controller ends the callback without moving the camera.
        viewModel.mapPosition.observe(safeViewLifecycleOwner, Observer { cameraUpdate ->
            requestMapResult(ResultListener<MapBoxFragment.MapBoxController> { mapBox ->
                mapBox ?: return@ResultListener
                // The != false test is true both when the list is visible and when
                // segmentsFragment is null. In either case the camera stays put; if the fragment
                // exists, it is told a map update is pending.
                if (!isPaddingDisabled && segmentsFragment?.userVisibleHint != false) {
                    segmentsFragment?.setMapUpdatePending(true)
                    return@ResultListener
                }
                // A bounding box wins over a single center point. An update with neither leaves
                // the camera unchanged.
                if (cameraUpdate?.bbox != null) {
                    mapBox.moveCameraToBounds(cameraUpdate.bbox)
                } else if (cameraUpdate?.center != null) {
                    mapBox.moveCamera(cameraUpdate.center)
                }
            })
        })

        viewModel.navigationEvent.observe(safeViewLifecycleOwner, Observer { event ->
            when (event) {
                // Editing closes the planner and opens the tour editor with the current tour's id.
                // Nothing happens before a tour has arrived.
                TourPlannerViewModel.NavigationEvent.EDIT_TOUR -> {
                    tour?.let {
                        fragmentNavigator.closeFragment()
                        fragmentNavigator.navigateTo(EditTourModuleFragment.newInstance(it.id, EditTourModuleFragment.Origin.TOUR_PLANNER), null)
                    }
                }
                // The four start events differ in two ways. The mode is NAVIGATION only when
                // navigation is enabled and the event is one of the NAVIGATION pair; otherwise it
                // is TEMPLATE. discard is true for the *_DISCARD events. For example,
                // USE_AS_TEMPLATE_DISCARD yields TEMPLATE with discard true.
                TourPlannerViewModel.NavigationEvent.NAVIGATION,
                TourPlannerViewModel.NavigationEvent.NAVIGATION_DISCARD,
                TourPlannerViewModel.NavigationEvent.USE_AS_TEMPLATE,
                TourPlannerViewModel.NavigationEvent.USE_AS_TEMPLATE_DISCARD -> {
                    tour?.let {
                        fragmentNavigator.closeFragment()
                        val startMode = if (NavigationHelper.isNavigationEnabled(requireContext())
                            && (event == TourPlannerViewModel.NavigationEvent.NAVIGATION
                                    || event == TourPlannerViewModel.NavigationEvent.NAVIGATION_DISCARD)
                        ) {
                            TrackingCoordinator.TemplateMode.NAVIGATION
                        } else {
                            TrackingCoordinator.TemplateMode.TEMPLATE
                        }
                        val discard = event == TourPlannerViewModel.NavigationEvent.NAVIGATION_DISCARD
                                || event == TourPlannerViewModel.NavigationEvent.USE_AS_TEMPLATE_DISCARD
                        val trackRecorderFragment = TrackRecorderFragment.newInstance(
                                requireContext(), null, startMode, it.id, discard, true
                        )
                        // The recorder fragment's own arguments are copied into an Intent so an
                        // existing "track_recorder" destination can be reused with them. Only when
                        // navigateToTag reports false is the new fragment pushed.
                        val intent = Intent()
                        trackRecorderFragment.arguments?.let { extras -> intent.putExtras(extras) }
                        if (!fragmentNavigator.navigateToTag("track_recorder", intent)) {
                            fragmentNavigator.navigateTo(trackRecorderFragment, null)
                        }
                    }
                }
                TourPlannerViewModel.NavigationEvent.CLOSE -> fragmentNavigator.closeFragment()
                else -> {
                }
            }
        })

        // Routing failures surface as toasts: a long one for a server error, a short one when
        // there is no network.
        viewModel.notificationEvent.observe(safeViewLifecycleOwner, Observer { event ->
            when (event) {
                TourPlannerViewModel.NotificationEvent.ROUTING_ERROR ->
                    Toast.makeText(context, R.string.no_routing_server_connect, Toast.LENGTH_LONG).show()
                TourPlannerViewModel.NotificationEvent.ROUTING_ERROR_NO_NETWORK ->
                    Toast.makeText(context, R.string.alert_routeplanner_noconnection_text, Toast.LENGTH_SHORT).show()
                else -> {
                }
            }
        })
    }

    override fun onBackPressed(): Boolean {
        // showExitDialog is consulted only if the superclass did not consume the press. Returning
        // false leaves the back press to the host.
        return super.onBackPressed() || showExitDialog()
    }

    /**
     * Only a tour the view model reports as already saved gets the yes/no/cancel prompt. onClick
     * saves on yes, closes on no, and only dismisses on cancel. The return value tells callers
     * whether the prompt was shown.
     */
    private fun showExitDialog(): Boolean {
        if (viewModel.isAlreadySaved()) {
            showDialog(
                    AlertDialogFragment.builder()
                            .message(resources.getString(R.string.alert_closing_routeplanner_text))
                            .positiveButton(getString(R.string.yes))
                            .negativeButton(getString(R.string.no))
                            .neutralButton(getString(R.string.cancel))
                            .build(), TAG_EXIT_DIALOG
            )
            return true
        }
        return false
    }

    /**
     * firstTime is computed before the field is overwritten, so it is true for the first non-null
     * tour and again after any null emission.
     */
    override fun onChanged(tour: Tour?) {
        val firstTime = this.tour == null
        this.tour = tour
        if (tour != null) {
            if (firstTime) {
                // Start and end points from the arguments are added only when the view model has
                // no undo or redo history, so existing history does not get these points added
                // again. The start goes in before the end.
                if (!viewModel.canUndo && !viewModel.canRedo) {
                    val start: ApiLocation? = arguments?.getParcelable<ApiLocationWrapper>(ARG_STARTING_POINT)?.value()

                    if (start != null) {
                        addSegmentWithLoginCheck {
                            viewModel.addSegment(start)
                        }
                    }

                    val end = arguments?.getParcelable<ApiLocationWrapper>(ARG_END_POINT)?.value()
                    if (end != null) {
                        addSegmentWithLoginCheck {
                            viewModel.addSegment(end)
                        }
                    }
                }
            }
            // The tools card appears once a tour exists. It is clickable only when fully opaque
            // and the view model is IDLE.
            toolsCardView?.visibility = View.VISIBLE
            toolsCardView?.let { view ->
                // only clickable while fully visible
                view.isClickable = view.alpha == 1f &&
                        viewModel.progressState.value == MapViewModel.State.IDLE
            }
            // Undo and redo stay tappable; when unavailable they are only dimmed to half alpha.
            toolsCardView?.getActionView(MapToolbarAction.UNDO.name)?.alpha = if (viewModel.canUndo) 1f else 0.5f
            toolsCardView?.getActionView(MapToolbarAction.REDO.name)?.alpha = if (viewModel.canRedo) 1f else 0.5f

            // A positive length switches from help to buttons; zero or missing metrics switch
            // back. Each branch checks the current visibility, so the swap and the menu change
            // happen once per transition rather than on every emission.
            if ((tour.metrics?.length ?: 0) > 0) {
                if (actionLayoutButtonContainer?.visibility == View.GONE) {
                    actionLayoutHelpContainer?.visibility = View.GONE
                    actionLayoutButtonContainer?.visibility = View.VISIBLE

                    // With padding disabled, the reset/reverse menu lives in the end toolbar and
                    // is cleared again when length drops to zero. Otherwise the search fragment is
                    // given the menu resource and its query cleared on the way back.
                    if (isPaddingDisabled) {
                        toolbarEnd?.inflateMenu(R.menu.tour_planner_menu)
                        toolbarEnd?.setOnMenuItemClickListener(::onMenuItemClick)
                    } else {
                        searchFragment?.setHintResource(R.menu.tour_planner_menu)
                    }
                }
            } else if (actionLayoutHelpContainer?.visibility == View.GONE) {
                actionLayoutHelpContainer?.visibility = View.VISIBLE
                actionLayoutButtonContainer?.visibility = View.GONE

                if (isPaddingDisabled) {
                    toolbarEnd?.menu?.clear()
                } else {
                    searchFragment?.clearQuery()
                }
            }
            // The first tour makes the elevation profile visible, and the navigation host is
            // refreshed because the visible area changed.
            if (elevationProfileView?.visibility != View.VISIBLE) {
                // show the elevation profile once a tour is available
                elevationProfileView?.visibility = View.VISIBLE
                navigationHost.refresh()
            }
            elevationProfileView?.bind(
                    oa, OAGlide.with(this), formatter, tour
            )
            // Tours carrying the PLAN label get the draft wording on the save button.
            btnSave?.setText(if (tour.hasLabel(Label.PLAN)) R.string.save_draft else R.string.save)
            // Unlike the progress observer, this treats a null state as busy, so both buttons stay
            // disabled until the state is IDLE.
            val noInteraction = viewModel.progressState.value == MapViewModel.State.IDLE
            btnSave?.isEnabled = (viewModel.isAlreadySaved() || viewModel.canSave()) && noInteraction
            btnStartTracking?.isEnabled = (viewModel.isAlreadySaved() || viewModel.canSave()) && noInteraction

            // update map
            val snippetFeatures = viewModel.segmentSnippets.mapIndexed { index, snippet ->
                snippet to FeatureFactory.createSnippetFeatures(requireContext(), index, snippet)
            }.toMap()
            // One feature collection per path segment, or null when the tour has no path or no
            // segments.
            val segmentFeatures = tour.path?.segments?.map { tourSegment ->
                tourSegment to FeatureFactory.createSegmentFeatures(requireContext(), tourSegment)
            }?.toMap()
            // The original path, if present, becomes one entry keyed by the tour itself cast to
            // OoiDetailed; otherwise the value is null.
            val originalFeatures = tour.path?.original?.let { originalPath ->
                mapOf((tour as OoiDetailed) to FeatureFactory.createFeatures(originalPath.asGeoJson()))
            }?.toMutableMap()

            // The three feature sets are published to the shared map view model in place of
            // earlier data.
            mapViewModel.setSnippetData(snippetFeatures)
            mapViewModel.setSegmentData(segmentFeatures)
            mapViewModel.setDetailedData(originalFeatures)
        } else {
            // hide the action containers until a tour is set
            actionLayoutHelpContainer?.visibility = View.GONE
            actionLayoutButtonContainer?.visibility = View.GONE
        }
    }

    /**
     * The list item's tag is the one onActiveChanged compares against, and the map item's tag
     * matches getDefaultNavigationItemTag. The FAB switches between the two.
     */
    override fun createNavigationView(): SplitScreenModuleFragment.NavigationView {
        val listItem = NavigationItem(R.string.list, R.drawable.ic_listing_abc, NAVIGATION_ITEM_LIST_TAG)
        val mapItem = NavigationItem(R.string.map, R.drawable.ic_map, "navigation_item_map")
        return FabNavigationView(fabMapListSwitch, mapItem, listItem)
    }

    /**
     * Recomputed on each navigationHost refresh. The method starts from the superclass
     * configuration, animates the FAB, action layout and tools card to match map readiness,
     * fullscreen and search state, and returns the adjusted configuration.
     */
    override fun getMapUIConfiguration(): SpeedDialConfig {
        val configBuilder = super.getMapUIConfiguration().toBuilder()

        val mapDelegate = mapControl
        val mapAvailable = mapDelegate.isMapReady
        val fullscreen = isBottomBarRoot
        // When the map is ready or the screen is fullscreen, the FAB fades out at zero offset.
        // Otherwise it fades in, lifted by the builder's computed bottom offset.
        val snippetVisible = mapAvailable || isFullscreen

        // fab map/list
        val fabMapListSwitch = fabMapListSwitch
        if (fabMapListSwitch != null) {
            val fabMapListSwitchAnimator = fabMapListSwitch.animate()
            if (fabMapListSwitchAnimator != null) {
                // Cancelling the running animation first lets a newer refresh take over from a
                // fade already in progress.
                fabMapListSwitchAnimator.cancel()
                fabMapListSwitchAnimator
                        .alpha(if (snippetVisible) 0f else 1f)
                        .translationY((if (snippetVisible) 0 else configBuilder.computeBottomOffset(activity)).toFloat())
            }
        }

        // The action layout's height is only reserved when padding is enabled.
        val addSegmentHeight = if (isPaddingDisabled) {
            0
        } else {
            requireContext().resources.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height)
        }
        // Extra padding applies only when neither fullscreen nor map-ready. For example, a
        // paddingEnd of 48 px and an action height of 64 px give 112 px; otherwise the value stays
        // 48.
        val bottomPadding = if (!fullscreen && !mapAvailable) (configBuilder.paddingEnd + addSegmentHeight) else configBuilder.paddingEnd
        configBuilder
                .setPaddingEnd(bottomPadding)
                .setIconRes(4)
                .setEnabled(false)

        // Search counts as visible when the suggestion list is shown or a suggestion picker sits
        // in the child fragment manager. Either one hides the tools card.
        val searchVisible = suggestFragment?.isHidden == false
                || childFragmentManager.findFragmentByTag(TAG_SUGGEST_PICKER_FRAGMENT) != null
        // The 30 dp fallback applies only when the help container view is absent. Before layout,
        // measuredHeight is 0 rather than null.
        val actionLayoutHelpContainerHeight = actionLayoutHelpContainer?.measuredHeight
                ?: DisplayUtils.dpToPx(requireContext(), 30f)
        val toolsCardViewHeight = toolsCardView?.measuredHeight ?: 0
        // The action layout is shown in place only when neither fullscreen nor map-ready.
        // Otherwise it fades out and slides down by its own measured height.
        actionLayout?.let { actionLayout ->
            actionLayout.animate()?.cancel()
            actionLayout.animate()
                    .alpha(if (!fullscreen && !mapAvailable) 1f else 0f)
                    .translationY(if (!fullscreen && !mapAvailable) 0f else actionLayout.measuredHeight.toFloat())
                    ?.start()
        }

        // A ready map hides the tools card with no offset. Otherwise the card fades in unless
        // fullscreen or search is showing. In a wide layout it is raised by the help height minus
        // half its own height (e.g. 90 − 56 / 2 = 62 px); otherwise by paddingBottom. It is
        // shifted sideways by half of paddingTop.
        var alpha = 0f
        val offsetY: Float
        val offsetX: Float
        if (mapAvailable) {
            offsetY = 0f
            offsetX = 0f
        } else {
            if (!fullscreen && !searchVisible) {
                alpha = 1f
            }
            offsetY = if (isWideLayout) {
                (actionLayoutHelpContainerHeight - toolsCardViewHeight / 2).toFloat()
            } else {
                configBuilder.paddingBottom.toFloat()
            }
            offsetX = configBuilder.paddingTop / 2f
        }

        // Tools card
        toolsCardView?.let {
            // only clickable while fully visible
            it.isClickable = if (alpha == 1f) {
                viewModel.progressState.value == MapViewModel.State.IDLE
            } else {
                false
            }
        }

        toolsCardView?.animate()?.cancel()
        // The offset is negated for translationY so the card moves up from its layout position.
        toolsCardView?.animate()
                ?.alpha(alpha)
                ?.translationX(offsetX)
                ?.translationY(-offsetY)
                ?.start()
        return configBuilder.build()
    }

    private fun saveWithLoginCheck() {
        // observeLoggedIn delivers the login state to the callback. A logged-out user gets the
        // login-barrier dialog, whose OK opens the login screen in onClick. Once logged in, saving
        // only starts when a tour has loaded.
        UserBarrier.observeLoggedIn(this) { loggedIn: Boolean ->
            if (loggedIn) {
                if (tour != null) {
                    viewModel.saveAndExit()
                }
            } else {
                showDialog(
                        AlertDialogFragment.builder()
                                .title(resources.getString(R.string.alert_routeplanner_login_before_save_head))
                                .message(resources.getString(R.string.alert_routeplanner_login_before_save_text))
                                .positiveButton(getString(R.string.ok))
                                .negativeButton(getString(R.string.cancel))
                                .build(), TAG_TOUR_PLANNER_LOGIN_BARRIER_DIALOG
                )
            }
        }
    }

    /**
     * Both prompts share TAG_TOUR_PLANNER_START_TRACKING_DIALOG and differ only in wording,
     * depending on whether navigation is enabled. onClick passes true as the first argument of
     * saveAndStartTracking for "no" and false for "yes", and does nothing more for cancel.
     */
    private fun startTrackingWithLoginCheck() {
        UserBarrier.observeLoggedIn(this) { loggedIn: Boolean ->
            if (loggedIn) {
                if (tour != null) {
                    val navigationEnabled = NavigationHelper.isNavigationEnabled(requireContext())
                    if (navigationEnabled) {
                        showDialog(
                                AlertDialogFragment.builder()
                                        .title(resources.getString(R.string.alert_routeplanner_startnav_head))
                                        .message(resources.getString(R.string.alert_routeplanner_startnav_text))
                                        .positiveButton(getString(R.string.button_yes))
                                        .negativeButton(getString(R.string.button_no))
                                        .neutralButton(getString(R.string.cancel))
                                        .build(), TAG_TOUR_PLANNER_START_TRACKING_DIALOG
                        )
                    } else {
                        showDialog(
                                AlertDialogFragment.builder()
                                        .title(resources.getString(R.string.alert_routeplanner_usetemplate_head))
                                        .message(resources.getString(R.string.alert_routeplanner_usetemplate_text))
                                        .positiveButton(getString(R.string.button_yes))
                                        .negativeButton(getString(R.string.button_no))
                                        .neutralButton(getString(R.string.cancel))
                                        .build(), TAG_TOUR_PLANNER_START_TRACKING_DIALOG
                        )
                    }
                }
            } else {
                // Logged-out users see wording for navigation or for using the tour as a template,
                // but all variants share the login-barrier tag and are answered the same way.
                val navigationEnabled = NavigationHelper.isNavigationEnabled(requireContext())
                if (navigationEnabled) {
                    showDialog(
                            AlertDialogFragment.builder()
                                    .title(resources.getString(R.string.alert_routeplanner_login_before_navigate_head))
                                    .message(resources.getString(R.string.alert_routeplanner_login_before_navigate_text))
                                    .positiveButton(getString(R.string.ok))
                                    .negativeButton(getString(R.string.cancel))
                                    .build(), TAG_TOUR_PLANNER_LOGIN_BARRIER_DIALOG
                    )
                } else {
                    showDialog(
                            AlertDialogFragment.builder()
                                    .title(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_head))
                                    .message(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_text))
                                    .positiveButton(getString(R.string.ok))
                                    .negativeButton(getString(R.string.cancel))
                                    .build(), TAG_TOUR_PLANNER_LOGIN_BARRIER_DIALOG
                    )
                }
            }
        }
    }

    /**
     * Each tag maps to exactly one branch. Unknown tags fall through to the superclass. Most
     * branches dismiss the dialog before acting on the button.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        if (TAG_EXIT_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                saveWithLoginCheck()
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                fragmentNavigator.closeFragment()
            }
        } else if (TAG_TOUR_PLANNER_FIRST_LAUNCH_DIALOG == fragment.tag) {
            // The checkbox state is read before dismissing, and the key passed to suppressDialog
            // is the same one shouldShowDialog checked.
            if (fragment.isChecked) {
                dialogSettings?.suppressDialog("tour_planner_first_launch_dialog")
            }
            fragment.dismiss()
        } else if (TAG_TOUR_PLANNER_BEELINE_ENABLED_DIALOG == fragment.tag) {
            if (fragment.isChecked) {
                dialogSettings?.suppressDialog("tour_planner_beeline_enable_dialog")
            }
            fragment.dismiss()
        } else if (TAG_TOUR_PLANNER_LOGIN_BARRIER_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppNavigationUtils.showLogin(this, tag = TAG_LOGIN_DIALOG)
            }
        } else if (TAG_RESET_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.resetRoute()
            }
        } else if (TAG_TOUR_PLANNER_START_TRACKING_DIALOG == fragment.tag) {
            fragment.dismiss()

            // Read again at click time rather than from when the dialog was built.
            val navigationEnabled = NavigationHelper.isNavigationEnabled(requireContext())

            if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (tour != null) {
                    viewModel.saveAndStartTracking(true, navigationEnabled)
                }
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                if (tour != null) {
                    viewModel.saveAndStartTracking(false, navigationEnabled)
                }
            }
        } else if (TAG_TOUR_PLANNER_SEGMENT_OPTIONS_DIALOG == fragment.tag) {
            fragment.dismiss()

            // The dialog's tags carry the segment id and the click point as JSON, written in
            // onSegmentLongClicked. A missing tag or a string the validating mapper rejects ends
            // the handler silently.
            val segmentId = fragment.tags?.getOrNull(0) ?: return
            val stringPoint = fragment.tags?.getOrNull(1) ?: return
            val apiLocation = try {
                ObjectMappers.getSharedValidatingMapper().readValue(
                        stringPoint,
                        ApiLocation::class.java
                )
            } catch (e: Exception) {
                null
            } ?: return

            // which is the index of the chosen item, in the order onSegmentLongClicked built them:
            // 0 is insert, 1 is reroute or connect directly.
            when (which) {
                0 -> // insert
                    requestMapResult(ResultListener<MapBoxFragment.MapBoxController> { mapBox ->
                        mapBox ?: return@ResultListener
                        // The snapping tolerance is the map's zoom factor at the point's latitude
                        // times 30 dp in pixels. For example, 30 dp is 90 px at density 3, so a
                        // factor of 0.5 gives 45. The same formula is repeated wherever a point is
                        // matched to a segment.
                        val tolerance: Double = mapBox.getZoomFactor(apiLocation.latitude) * DisplayUtils.dpToPx(
                                requireContext(),
                                30
                        )

                        // If the point cannot be mapped onto the segment, nothing happens. On a
                        // reroutable segment an insert is a move whose start and end are the same
                        // location; otherwise the segment is split there.
                        viewModel.mapToSegmentPoint(segmentId, apiLocation, tolerance)?.let { segmentPoint ->
                            if (SegmentUtils.isReroutable(segmentPoint.segment)) {
                                viewModel.moveSegmentPoint(segmentId, segmentPoint.location, segmentPoint.location, tolerance)
                            } else {
                                viewModel.splitSegmentAt(segmentId, segmentPoint.location, tolerance)
                            }
                        }
                    })
                1 -> // reroute or connect directly
                    requestMapResult(ResultListener<MapBoxFragment.MapBoxController> { mapBox ->
                        mapBox ?: return@ResultListener
                        val tolerance: Double = mapBox.getZoomFactor(apiLocation.latitude) * DisplayUtils.dpToPx(
                                requireContext(),
                                30
                        )
                        // Switches the segment between routed and direct connection at the clicked
                        // point.
                        viewModel.toggleSegmentRouting(segmentId, apiLocation, tolerance)
                    })
                else -> {
                }
            }
        } else {
            super.onClick(fragment, which)
        }
    }

    override fun adaptUIToMapTheme(isDarkMap: Boolean) {
        super.adaptUIToMapTheme(isDarkMap)
        // Only tablets tint the FAB to match a dark or light map.
        if (!ScreenUtils.isTablet(requireContext())) {
            return
        }
        fabMapListSwitch?.backgroundTintList =
                ContextCompat.getColorStateList(requireContext(), if (isDarkMap) R.color.oa_gray_3f else R.color.oa_white)
    }

    override fun onSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) {
        // The tapped snippet is selected and the camera centered on its point.
        setSelectedSnippet(snippet, false)
        requestMapResult(ResultListener<MapBoxFragment.MapBoxController> { mapBox ->
            mapBox ?: return@ResultListener
            mapBox.moveCamera(snippet.point)
        })
    }

    override fun onGeoJsonMarkerWillDrag(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
        // Returning false refuses the drag while the view model is busy, so no edit can start
        // mid-request. Accepted drags vibrate.
        if (viewModel.progressState.value == MapViewModel.State.BUSY) {
            return false
        }
        VibratorUtils.vibrateUiAction(context)
        return true
    }

    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        // A dragged segment-point marker moves that point within its segment, using a tolerance
        // computed at the start position. Any other marker moves the segment identified by the
        // snippet id to the drop position.
        val data = (snippet as? OtherSnippet)?.data
        if (data?.type == OtherSnippetData.Type.SEGMENT_POINT) {
            val segmentPointData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
            val segmentId = segmentPointData?.segmentId
            segmentId?.let {
                requestMapResult(ResultListener<MapBoxFragment.MapBoxController> { mapBox ->
                    mapBox ?: return@ResultListener
                    val tolerance: Double = mapBox.getZoomFactor(from.latitude) * DisplayUtils.dpToPx(
                            requireContext(),
                            30
                    )
                    viewModel.moveSegmentPoint(it, from.toApiLocation(), to.toApiLocation(), tolerance)
                })
            }
        } else {
            viewModel.moveSegment(snippet.id, to.toApiLocation())
        }
        // Runs for every drop, including a segment point without a segment id, which changes
        // nothing.
        VibratorUtils.vibrateUiAction(context)
    }

    private fun addSegmentWithLoginCheck(callback: () -> Unit) {
        // The count comes from the current tour, 0 when there is none. The login gate applies only
        // from the third segment on, and only in builds with the branded-community flag. For
        // example, with two segments and a logged-out user the dialog shows and the callback is
        // dropped rather than queued.
        val segmentCount = tour?.path?.segments?.size ?: 0
        if (segmentCount >= 2 && resources.getBoolean(R.bool.community__branded_community)) {
            UserBarrier.observeLoggedIn(this) { isLoggedIn ->
                if (isLoggedIn) {
                    callback()
                } else {
                    showDialog(
                            AlertDialogFragment.builder()
                                    .title(resources.getString(R.string.alert_routeplanner_login_before_third_point_head))
                                    .message(resources.getString(R.string.alert_routeplanner_login_before_third_point_text))
                                    .positiveButton(getString(R.string.ok))
                                    .negativeButton(getString(R.string.cancel))
                                    .build(), TAG_TOUR_PLANNER_LOGIN_BARRIER_DIALOG
                    )
                }
            }
        } else {
            callback()
        }
    }

    /**
     * A long press while busy is rejected. Otherwise it adds a segment at the pressed point and
     * reports the press as consumed, even when the login dialog is shown instead.
     */
    override fun onMapLongPressed(fragment: MapFragment, point: LatLng): Boolean {
        if (viewModel.progressState.value == MapViewModel.State.BUSY) {
            return false
        }
        VibratorUtils.vibrateUiAction(context)

        addSegmentWithLoginCheck {
            viewModel.addSegment(point.toApiLocation())
        }
        return true
    }

    override fun onSegmentClicked(fragment: MapFragment, segment: Segment, point: LatLng) {
        // Only segments whose main geometry has at least two coordinates react to a tap.
        val coordinates = segment.main?.joinedCoordinates()
        if (coordinates != null && coordinates.size >= 2) {
            // highlight the segment point closest to the clicked position
            requestMapResult(ResultListener<MapBoxFragment.MapBoxController> { mapBox ->
                mapBox ?: return@ResultListener
                val tolerance: Double = mapBox.getZoomFactor(point.latitude) * DisplayUtils.dpToPx(
                        requireContext(),
                        30
                )

                // The tap is matched to a point on the segment. If a match is found, it is shown
                // as a contextual snippet whose info view offers the segment-point actions.
                viewModel.mapToSegmentPoint(segment.id, point.toApiLocation(), tolerance)?.let { segmentPoint ->
                    mapViewModel.addContextualSnippet(OoiSnippetFactory.create(requireContext(), segmentPoint))
                }
            })
        }
    }

    override fun onSegmentLongClicked(fragment: MapFragment, segment: Segment, point: LatLng) {
        VibratorUtils.vibrateLongPress(requireContext())
        // The second option's label depends on whether the segment can be rerouted, but it stays
        // at index 1 so onClick handles both the same way.
        val buttons = if (SegmentUtils.isReroutable(segment)) {
            arrayOf(
                    getString(R.string.tourplanner_insert),
                    getString(R.string.tourplanner_reroute)
            )
        } else {
            arrayOf(
                    getString(R.string.tourplanner_insert),
                    getString(R.string.tourplanner_connect_directly)
            )
        }
        val segmentId = segment.id
        // The point is serialized with the shared mapper so it travels through the dialog's string
        // tags next to the segment id.
        val pointString = ObjectMappers.getSharedMapper().writeValueAsString(point.toApiLocation())
        showDialog(
                AlertDialogFragment.builder()
                        .title(getString(R.string.options))
                        .items(buttons)
                        .tags(arrayOf(segmentId, pointString))
                        .textInput(true)
                        .build(), TAG_TOUR_PLANNER_SEGMENT_OPTIONS_DIALOG
        )
    }

    override fun getSnippetInfoView(fragment: MapFragment, snippet: OoiSnippet): View? {
        // When the view model offers no options for the snippet, null is returned. Otherwise each
        // option becomes an action view, with a divider placed before every action except the
        // first.
        val snippetActions = viewModel.optionsForSnippet(snippet)
        if (snippetActions.isEmpty()) {
            return null
        }

        val context = requireContext()
        val container = ScreenUtils.createLinearLayout(context)
        for (action in snippetActions) {
            if (container.childCount > 0) {
                container.addView(ScreenUtils.createDivider(context))
            }
            val actionView = when (action) {
                TourPlannerViewModel.SnippetOptions.AS_START_SEGMENT ->
                    ScreenUtils.createAction(context, R.string.tourplanner_start)
                            .apply {
                                // Every action repeats the same guard: taps are ignored while
                                // busy, map selection and action state are cleared, then the edit
                                // is sent to the view model. The first three actions clear through
                                // viewModel; the later ones clear through mapViewModel.
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    viewModel.clearMap()
                                    clearActionsState()
                                    addSegmentWithLoginCheck {
                                        viewModel.addSegment(snippet.point, snippet)
                                    }
                                }
                            }

                TourPlannerViewModel.SnippetOptions.AS_NEXT_SEGMENT ->
                    ScreenUtils.createAction(context, R.string.tourplanner_next)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    viewModel.clearMap()
                                    clearActionsState()
                                    // Snippets of type OTHER are added as bare points with no
                                    // detailed object; other snippets travel along with their
                                    // point.
                                    val detailed = if (snippet.type == OoiType.OTHER) null else snippet
                                    addSegmentWithLoginCheck {
                                        viewModel.addSegment(snippet.point, detailed)
                                    }
                                }
                            }

                TourPlannerViewModel.SnippetOptions.DELETE_SEGMENT ->
                    ScreenUtils.createAction(context, R.string.delete)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    viewModel.clearMap()
                                    clearActionsState()
                                    viewModel.deleteSegment(snippet.id)
                                }
                            }

                TourPlannerViewModel.SnippetOptions.SPLIT_SEGMENT ->
                    ScreenUtils.createAction(context, R.string.tourplanner_insert)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    viewModel.clearMap()
                                    clearActionsState()
                                    // Splitting uses the tolerance stored in the segment-point
                                    // data when that snippet was created. Snippets without such
                                    // data do nothing.
                                    val segmentPointData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
                                    segmentPointData?.segmentId?.let { segmentId ->
                                        viewModel.splitSegmentAt(segmentId, snippet.point, segmentPointData.tolerance)
                                    }
                                }
                            }

                TourPlannerViewModel.SnippetOptions.INSERT_SEGMENT_POINT ->
                    ScreenUtils.createAction(context, R.string.tourplanner_insert)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    mapViewModel.clearMap()
                                    clearActionsState()
                                    val segmentPointData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
                                    // Inserting a point is a move whose start and end are both the
                                    // snippet's point, with the stored tolerance.
                                    segmentPointData?.segmentId?.let { segmentId ->
                                        viewModel.moveSegmentPoint(
                                                segmentId,
                                                snippet.point,
                                                snippet.point,
                                                segmentPointData.tolerance
                                        )
                                    }
                                }
                            }

                TourPlannerViewModel.SnippetOptions.DELETE_SEGMENT_POINT ->
                    ScreenUtils.createAction(context, R.string.delete)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    mapViewModel.clearMap()
                                    clearActionsState()
                                    val segmentPointData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
                                    segmentPointData?.segmentId?.let { segmentId ->
                                        viewModel.deleteSegmentPoint(
                                                segmentId,
                                                snippet.point,
                                                segmentPointData.tolerance
                                        )
                                    }
                                }
                            }

                TourPlannerViewModel.SnippetOptions.CREATE_WAYPOINT ->
                    ScreenUtils.createAction(context, R.string.waypoint_create)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    mapViewModel.clearMap()
                                    clearActionsState()
                                    // A new waypoint is edited in a bottom sheet that starts with
                                    // the snippet's title, no description and the FLAG icon. Its
                                    // result comes back in onDataUpdated keyed by the snippet id.
                                    showDialog(
                                            EditWaypointBottomSheetDialogFragment.newInstance(
                                                    EditWaypointBottomSheetDialogFragment.Mode.TOURPLANNER,
                                                    snippet.id,
                                                    snippet.title,
                                                    null,
                                                    WaypointIcon.Name.FLAG, false
                                            ), TAG_WAYPOINT_BOTTOM_SHEET_DIALOG
                                    )
                                }
                            }

                TourPlannerViewModel.SnippetOptions.EDIT_WAYPOINT ->
                    ScreenUtils.createAction(context, R.string.edit)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    mapViewModel.clearMap()
                                    clearActionsState()
                                    // Editing requires SegmentSnippetData to fill in the existing
                                    // title, description and icon. Other snippet data opens
                                    // nothing.
                                    val waypointSnippetData = (snippet as? OtherSnippet)?.data as? SegmentSnippetData
                                    waypointSnippetData?.let {
                                        showDialog(EditWaypointBottomSheetDialogFragment.newInstance(
                                                EditWaypointBottomSheetDialogFragment.Mode.TOURPLANNER, snippet.id,
                                                waypointSnippetData.waypointTitle, waypointSnippetData.waypointDescription,
                                                waypointSnippetData.waypointIconName
                                        ), TAG_WAYPOINT_BOTTOM_SHEET_DIALOG)
                                    }
                                }
                            }

                TourPlannerViewModel.SnippetOptions.DELETE_WAYPOINT ->
                    ScreenUtils.createAction(context, R.string.delete)
                            .apply {
                                setOnClickListener {
                                    if (viewModel.progressState.value == MapViewModel.State.BUSY) {
                                        return@setOnClickListener
                                    }
                                    mapViewModel.clearMap()
                                    clearActionsState()
                                    viewModel.deleteWaypointInformation(snippet.id)
                                }
                            }
            }
            container.addView(actionView)
        }

        return container
    }

    override fun onToolActionClick(tag: String) {
        // The guard covers the fragment transaction in SELECT_CATEGORY. It applies to every
        // action, including the programmatic toggle triggered by a category change.
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        mapViewModel.clearMap()
        clearActionsState()
        when (MapToolbarAction.from(tag)) {
            MapToolbarAction.SELECT_CATEGORY -> {
                // The picker preselects the tour's current category, if any, and is put on the
                // child back stack so back closes it. The routing tree is observed once and handed
                // to the picker.
                val fragment = CategoryTreePickerModuleFragment.builder()
                        .title(resources.getString(R.string.categories))
                        .selectedIds(CollectionUtils.wrapInSet(tour?.category?.id))
                        .selectable(true, true)
                        .build()
                fragment.enterTransition = Slide(Gravity.BOTTOM)
                fragment.exitTransition = Slide(Gravity.BOTTOM)

                childFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container_sub_module, fragment)
                        .addToBackStack(null)
                        .commit()

                viewModel.routingTree.observeOnce(
                        safeViewLifecycleOwner,
                        Observer { categoryTree: CategoryTree? -> fragment.setCategory(categoryTree) })
            }
            MapToolbarAction.UNDO -> viewModel.undo()
            MapToolbarAction.REDO -> viewModel.redo()
            MapToolbarAction.TOGGLE_ROUTING_ENGINE -> {
                // The new state is read after toggling and drives the icon. Turning the magnet off
                // shows the beeline notice unless it was suppressed through its checkbox.
                viewModel.toggleRoutingEngine()

                val segmentAction = toolsCardView?.getActionView(tag)
                if (segmentAction is ImageView) {
                    val magnetEnabled = viewModel.isRoutingEngineEnabled

                    // show the correct magnet icon
                    segmentAction.setImageResource(if (magnetEnabled) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white)

                    if (!magnetEnabled) {
                        if (dialogSettings?.shouldShowDialog("tour_planner_beeline_enable_dialog") == true) {
                            showDialog(
                                    AlertDialogFragment.builder()
                                            .title(resources.getString(R.string.alert_routeplanner_snap_head))
                                            .message(resources.getString(R.string.alert_routeplanner_snap_text))
                                            .positiveButton(resources.getString(R.string.ok))
                                            .cancelable(true)
                                            .cancelableOnTouchOutside(true)
                                            .checkBox(true)
                                            .checkBoxText(resources.getString(R.string.notShowAnymore))
                                            .build(),
                                    TAG_TOUR_PLANNER_BEELINE_ENABLED_DIALOG
                            )
                        }
                    }
                }
            }
            null -> {
            }
        }
    }

    /**
     * Changing or closing the map snippet also clears the view model's map state.
     */
    override fun onMapSnippetChanged(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        super.onMapSnippetChanged(fragment, snippet)
        viewModel.clearMap()
    }

    override fun onMapSnippetClosed(fragment: MapSnippetFragment, snippet: OoiSnippet, closedByTap: Boolean) {
        super.onMapSnippetClosed(fragment, snippet, closedByTap)
        viewModel.clearMap()
    }

    /**
     * Must match the map item tag in createNavigationView.
     */
    override fun getDefaultNavigationItemTag(): String = "navigation_item_map"

    override fun shouldOverlapBottomBar(): Boolean {
        return true
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean = onMenuItemClick(item)

    /**
     * Reset asks first; onClick calls resetRoute only on yes. Reverse applies immediately. Any
     * other item is left unhandled by returning false.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.tour_planner_reset) {
            showDialog(
                    AlertDialogFragment.builder()
                            .message(resources.getString(R.string.alert_reset_tour))
                            .positiveButton(getString(R.string.yes))
                            .negativeButton(getString(R.string.no))
                            .build(), TAG_RESET_DIALOG
            )

            return true
        }

        if (menuItem.itemId == R.id.tour_planner_reverse) {
            viewModel.reversePlannedRoute()
            return true
        }

        return false
    }

    override fun onAction(fragment: SearchFragment, action: SearchFragment.Action) {
        // Every action may run a fragment transaction, so all are skipped when commits are not
        // allowed.
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        when (action) {
            SearchFragment.Action.MENU -> {
                // With an empty child back stack, the menu button closes the planner unless the
                // exit dialog was shown. Otherwise the whole child back stack is popped, which
                // includes the case where the exit dialog has just appeared.
                if (childFragmentManager.backStackEntryCount == 0 && !showExitDialog()) {
                    fragmentNavigator.closeFragment()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
            SearchFragment.Action.OPEN -> {
                suggestFragment?.let {
                    // Old suggestions are cleared only when opening from an empty back stack.
                    // Showing the list pushes an entry named TAG_SUGGEST_FRAGMENT, so back hides
                    // it and the back-stack listener sees the change.
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.clearSuggestions()
                    }
                    childFragmentManager
                            .beginTransaction()
                            .show(it)
                            .addToBackStack(TAG_SUGGEST_FRAGMENT)
                            .commit()
                }
            }
            SearchFragment.Action.CLOSE -> hideFragment(suggestFragment, TAG_SUGGEST_FRAGMENT)
            else -> {
            }
        }
    }

    /**
     * Each submit and each keystroke are forwarded as the suggestion query.
     */
    override fun onQueryTextSubmit(fragment: SearchFragment?, query: String) {
        suggestFragment?.setQuery(query)
    }

    override fun onQueryTextChange(fragment: SearchFragment?, query: String) {
        onQueryTextSubmit(fragment, query)
    }

    override fun onTypeAhead(fragment: SuggestFragment, busy: Boolean) {
        // The spinner shows only while suggestions are loading and the list is visible.
        searchFragment?.setProgressVisible(busy && !fragment.isHidden)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        // A picked coordinate, location or object switches to the map and becomes a contextual
        // snippet. Its info view then offers the start or next-segment actions.
        searchFragment?.hideKeyboard()
        navigationView.setActiveItem("navigation_item_map", true)
        viewModel.addContextualSnippet(suggestion)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.hideKeyboard()
        navigationView.setActiveItem("navigation_item_map", true)
        viewModel.addContextualSnippet(suggestion)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        // A search suggestion re-queries with its title instead of adding anything.
        onQueryTextChange(searchFragment, suggestion.title)
    }

    override fun onSuggestionClick(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        searchFragment?.hideKeyboard()
        navigationView.setActiveItem("navigation_item_map", true)
        viewModel.addContextualSnippet(suggestion)
    }

    override fun onMapDummyClicked(fragment: TourPlannerSegmentsFragment) {
        // Tapping the map placeholder in the list switches to the map item.
        navigationView?.setActiveItem("navigation_item_map", true)
    }

    override fun onSegmentClicked(
            fragment: TourPlannerSegmentsFragment, index: Int,
            snippet: OoiSnippet?
    ) {
        // Only an entry without a snippet opens the picker. Tours, plain searches and regions are
        // excluded from its suggestion types.
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        if (snippet == null) {
            val suggestTypes: MutableSet<Suggestion.Type> = Suggestion.Type.values().toMutableSet()
            suggestTypes.remove(Suggestion.Type.TOUR)
            suggestTypes.remove(Suggestion.Type.SEARCH)
            suggestTypes.remove(Suggestion.Type.REGION)

            // Suggestions are biased toward the last segment's point. If it is missing or invalid,
            // the map center is requested as a fallback.
            var lastPoint = tour?.path?.segments?.lastOrNull()?.meta?.point
            if (lastPoint == null || !lastPoint.isValid) {
                // fall back to the map center
                requestMapResult(ResultListener<MapBoxFragment.MapBoxController> { mapBox ->
                    mapBox ?: return@ResultListener
                    lastPoint = mapBox.center
                })
            }
            val query = SuggestQuery.builder().types(suggestTypes)
            val location = lastPoint
            // No location bias is added unless the point is valid.
            if (location != null && location.isValid) {
                query.location(location.latitude, location.longitude)
            }

            // The picker replaces the sub-module container, slides in and out from the bottom, and
            // sits on the back stack under its tag. That tag is what getMapUIConfiguration looks
            // for to detect visible search.
            childFragmentManager
                    .beginTransaction()
                    .replace(
                            R.id.fragment_container_sub_module,
                            SuggestPickerModuleFragment.newInstance(
                                    query.build(),
                                    getString(R.string.search_placeholder), false, true
                            )
                                    .also { it.enterTransition = Slide(Gravity.BOTTOM) }
                                    .also { it.exitTransition = Slide(Gravity.BOTTOM) },
                            TAG_SUGGEST_PICKER_FRAGMENT
                    )
                    .addToBackStack(TAG_SUGGEST_PICKER_FRAGMENT)
                    .commit()
        }
    }

    override fun onBackRequested(fragment: BaseFragment?) {
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        // Pops the top child entry, such as the suggestion picker or category picker.
        childFragmentManager.popBackStack()
    }

    override fun onOoiSuggestionPicked(fragment: SuggestPickerModuleFragment, suggestion: OoiSuggestion) {
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        // The picker is popped before adding, so a login dialog from the third-segment gate
        // appears over the planner rather than over the picker.
        childFragmentManager.popBackStack()
        addSegmentWithLoginCheck {
            viewModel.addSegment(suggestion)
        }
    }

    override fun onCoordinateSuggestionPicked(fragment: SuggestPickerModuleFragment, suggestion: CoordinateSuggestion) {
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        childFragmentManager.popBackStack()
        addSegmentWithLoginCheck {
            viewModel.addSegment(suggestion)
        }
    }

    override fun onLocationSuggestionPicked(fragment: SuggestPickerModuleFragment, suggestion: LocationSuggestion) {
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }
        childFragmentManager.popBackStack()
        addSegmentWithLoginCheck {
            viewModel.addSegment(suggestion)
        }
    }

    override fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is used; an empty selection changes nothing.
        selectedCategories.firstOrNull()?.let { newCategory ->
            viewModel.updateRoutingCategory(newCategory)
        }
    }

    override fun onDataUpdated(fragment: EditWaypointBottomSheetDialogFragment, segmentId: String?, title: String, icon: WaypointIcon, description: String?) {
        // Waypoint data is stored on the segment with that id. Without an id the edit is ignored.
        if (segmentId != null) {
            // editing a waypoint updates the information of its segment
            viewModel.addWaypointInformation(segmentId, title, icon, description)
        }
    }

    override fun onDeleteRequested(fragment: EditWaypointBottomSheetDialogFragment, segmentId: String) {
        // deleting a waypoint deletes the information of its segment
        viewModel.deleteWaypointInformation(segmentId)
    }

    /**
     * Custom listener for showing/hiding the tools card view.
     */
    private class ElevationProfileListener(val tourPlannerFragment: TourPlannerModuleFragment?) : OoiElevationProfileView.DefaultListener(
            tourPlannerFragment
    ) {
        /**
         * The tools card is faded before the default close handling runs; opening fades it back
         * in.
         */
        override fun onClosed() {
            setToolsCardViewVisible(false)
            super.onClosed()
        }

        override fun onOpened() {
            setToolsCardViewVisible(true)
            super.onOpened()
        }

        /**
         * This only acts in compact layouts with padding enabled. Showing sets VISIBLE before the
         * fade so the card can be seen animating in. Hiding sets GONE only when the fade ends, and
         * a cancelled fade leaves the card visible.
         */
        private fun setToolsCardViewVisible(visible: Boolean) {
            val fragment = tourPlannerFragment
            if (fragment != null && !fragment.isPaddingDisabled) {
                if (ScreenUtils.isCompactLayout(fragment.requireActivity())) {
                    if (visible) {
                        fragment.toolsCardView?.visibility = View.VISIBLE
                    }

                    fragment.toolsCardView?.animate()
                            ?.setDuration(200L)
                            ?.alpha(if (visible) 1f else 0f)
                            ?.setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                    // not needed
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    if (!visible) {
                                        fragment.toolsCardView?.visibility = View.GONE
                                    }
                                }

                                override fun onAnimationCancel(animation: Animator) {
                                    // not needed
                                }

                                override fun onAnimationRepeat(animation: Animator) {
                                    // not needed
                                }
                            })
                }
            }
        }
    }

    companion object {

        // bundle arguments
        const val ARG_EDITING_MODE = "editing_mode"
        /**
         * The start and end points are stored as ApiLocationWrapper parcelables and read back in
         * onChanged.
         */
        private const val ARG_STARTING_POINT = "starting_point"
        private const val ARG_END_POINT = "end_point"

        /**
         * Compared in onActiveChanged to tell the list item from the map item.
         */
        private const val NAVIGATION_ITEM_LIST_TAG = "item_list"

        /**
         * Each dialog tag selects one branch of onClick; the fragment tags let children be found
         * again after re-creation.
         */
        private const val TAG_EXIT_DIALOG = "exit_dialog"
        private const val TAG_LOGIN_DIALOG = "login_dialog"
        private const val TAG_RESET_DIALOG = "reset_dialog"
        private const val TAG_SEARCH_FRAGMENT = "search_fragment"
        private const val TAG_SUGGEST_FRAGMENT = "suggest_fragment"
        private const val TAG_SUGGEST_PICKER_FRAGMENT = "suggest_picker_fragment"
        private const val TAG_TOUR_PLANNER_BEELINE_ENABLED_DIALOG = "tour_planner_beeline_enabled"
        private const val TAG_TOUR_PLANNER_FIRST_LAUNCH_DIALOG = "tour_planner_first_launch"
        private const val TAG_TOUR_PLANNER_LOGIN_BARRIER_DIALOG = "tour_planner_login_barrier"
        private const val TAG_TOUR_PLANNER_SEGMENT_OPTIONS_DIALOG = "tour_planner_segment_options"
        private const val TAG_TOUR_PLANNER_START_TRACKING_DIALOG = "tour_planner_start_tracking"
        private const val TAG_WAYPOINT_BOTTOM_SHEET_DIALOG = "waypoint_bottom_sheet"
        private const val TAG_WAY_POINTS_FRAGMENT = "way_points_fragment"

        /**
         * Routing names that force the routing engine off when their category is selected. Any
         * other category forces it back on.
         */
        private val CATEGORY_NAMES_FOR_MAGNET_DISABLED = arrayOf("canyoning", "waterHiking", "kayak")

        @JvmStatic
        fun newInstance(startingPoint: ApiLocation): TourPlannerModuleFragment {
            // Opens a new plan seeded with a starting point and in non-editing mode.
            return newInstance(null, startingPoint, null)
        }

        @JvmStatic
        fun newInstance(startingPoint: ApiLocation, endPoint: ApiLocation): TourPlannerModuleFragment {
            return newInstance(null, startingPoint, endPoint)
        }

        @JvmStatic
        @JvmOverloads
        fun newInstance(
                tourId: String? = null,
                startingPoint: ApiLocation? = null,
                endPoint: ApiLocation? = null,
                editingMode: Boolean = tourId != null
        ): TourPlannerModuleFragment {
            val fragment = TourPlannerModuleFragment()
            val arguments = Bundle()
            // The module title resource is always set, whatever the other arguments.
            arguments.putInt("module_title_id", R.string.tourplanner)
            if (tourId != null) {
                arguments.putString("ooi_id", tourId)
            }
            if (startingPoint != null) {
                arguments.putParcelable(ARG_STARTING_POINT, ApiLocationWrapper(startingPoint))
            }
            if (endPoint != null) {
                arguments.putParcelable(ARG_END_POINT, ApiLocationWrapper(endPoint))
            }
            arguments.putBoolean(ARG_EDITING_MODE, editingMode)
            fragment.arguments = arguments
            return fragment
        }
    }
}
