package com.zendelix.showcase.modules

import android.content.DialogInterface
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import com.zendelix.showcase.framework.util.LocationConverter
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.GeometryPickerViewModel
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.showcase.framework.BackStackChangeListener
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.VibratorUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.search.SearchFragment
import com.zendelix.showcase.search.SuggestFragment
import java.io.Serializable

class GeometryPickerModuleFragment : SplitScreenModuleFragment(), Observer<GeoJson>,
    AlertDialogFragment.Listener, ToolsCardView.ActionListener,
    SearchFragment.Listener, SuggestFragment.Listener {

    interface Listener {
        fun onPicked(fragment: GeometryPickerModuleFragment, geoJson: GeoJson)
    }

    private enum class MapToolbarAction {
        UNDO,
        REDO;

        companion object {
            /**
             * valueOf throws IllegalArgumentException for unknown names; this turns that into
             * null.
             */
            fun from(name: String): MapToolbarAction? {
                return try {
                    valueOf(name)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    enum class PickerType {
        POINT
    }

    private var pickerType: PickerType? = null

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    private var geoJson: GeoJson? = null
    private lateinit var viewModel: GeometryPickerViewModel

    private var searchFragment: SearchFragment? = null
    private var suggestFragment: SuggestFragment? = null

    private var toolsCardView: ToolsCardView? = null
    private var actionLayout: View? = null
    private var actionLayoutHelpContainer: View? = null
    private var actionLayoutButtonContainer: View? = null
    private var btnSave: View? = null

    override fun onChanged(newGeoJson: GeoJson?) {
        setData(newGeoJson)
    }

    fun setData(geoJson: GeoJson?) {
        // True only when the geometry goes from null to non-null. Only then is the map given the
        // geometry's bbox to zoom to, so later edits and drags leave the camera where it is.
        val hadGeoJson = this.geoJson == null && geoJson != null

        this.geoJson = geoJson

        // Undo and redo stay in place but are dimmed to half alpha when unavailable.
        toolsCardView?.getActionView(MapToolbarAction.UNDO.name)?.alpha =
            when (viewModel.canUndo) {
                true -> 1.0f
                false -> 0.5f
            }

        toolsCardView?.getActionView(MapToolbarAction.REDO.name)?.alpha =
            when (viewModel.canRedo) {
                true -> 1.0f
                false -> 0.5f
            }

        if (this.geoJson?.isValid == true) {
            // Each branch swaps the containers only when the other one is currently gone. The swap
            // therefore runs once per valid/invalid transition, and repeated updates don't clear
            // the search query every time.
            if (actionLayoutButtonContainer?.visibility == View.GONE) {
                actionLayoutHelpContainer?.visibility = View.GONE
                actionLayoutButtonContainer?.visibility = View.VISIBLE

                searchFragment?.setHintResource(R.menu.geometry_picker_menu)
            }
        } else {
            if (actionLayoutHelpContainer?.visibility == View.GONE) {
                actionLayoutHelpContainer?.visibility = View.VISIBLE
                actionLayoutButtonContainer?.visibility = View.GONE
                searchFragment?.clearQuery()
            }
        }

        // Saving needs both a savable geometry and an idle map. BUSY disables the button in the
        // progress observer.
        btnSave?.isEnabled = viewModel.canSave() && mapViewModel.progressState.value == MapViewModel.State.IDLE

        // Only POINT produces features. Any other type maps to null, which mapNotNull drops.
        mapViewModel.setSnippetData(viewModel.geoJsonSnippets
            .mapNotNull {
                when (pickerType) {
                    PickerType.POINT -> {
                        it to FeatureFactory.create(context, null, it)
                    }
                    else -> {
                        null
                    }
                }
            }
            .toMap(),
            if (hadGeoJson) this.geoJson?.bbox else null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the edit history survives configuration changes.
        viewModel = ViewModelProvider(this).get(GeometryPickerViewModel::class.java)
    }

    @Suppress("ComplexMethod")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_geometry_picker_module, inflater, container)

        toolsCardView = layout.findView(R.id.tools_card_view) as ToolsCardView?
        toolsCardView?.addDropDownIcon(R.drawable.ic_undo_white_24dp, MapToolbarAction.UNDO.name)
        toolsCardView?.addDropDownIcon(R.drawable.ic_redo_white_24dp, MapToolbarAction.REDO.name)
        toolsCardView?.actionListener = this
        toolsCardView?.isClickable = true

        actionLayout = layout.findView(R.id.action_layout)
        actionLayoutHelpContainer = layout.findView(R.id.action_layout_help_container)?.also {
            it.isSelected = true
        }
        actionLayoutButtonContainer = layout.findView(R.id.action_layout_button_container)

        btnSave = layout.findView(R.id.button_save)?.apply {
            setOnClickListener {
                notifyAndExit()
            }
        }

        // After recreation, reuse the child fragments restored by the FragmentManager. The tags
        // must match those used in add(), in the back stack listener and in removeFragment().
        searchFragment = childFragmentManager.findFragmentByTag("search_fragment") as? SearchFragment
        if (searchFragment == null) {
            // Every suggestion type except TOUR and SEARCH.
            val suggestTypes = Suggestion.Type.values().toMutableSet().apply {
                remove(Suggestion.Type.TOUR)
                remove(Suggestion.Type.SEARCH)
            }

            suggestFragment = SuggestFragment.newInstance(
                SuggestQuery.builder()
                    .types(suggestTypes).build(), true
            )

            searchFragment = SearchFragment.newInstance(getString(R.string.search_placeholder), true, true)

            val search = searchFragment
            val suggest = suggestFragment
            // commitNow() adds the fragments synchronously, so they exist before onActivityCreated
            // and the listeners touch them.
            if (search != null && suggest != null && LocationConverter.canCommitTransaction(this)) {
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_app_bar_start, search as Fragment, "search_fragment")
                    .add(R.id.fragment_container_suggest, suggest as Fragment, "suggest_fragment")
                    .hide(suggest)
                    .commitNow()
            }
        } else {
            suggestFragment = childFragmentManager.findFragmentByTag("suggest_fragment") as? SuggestFragment
        }

        // Set on both new and restored instances, because enterTransition isn't kept across
        // recreation.
        suggestFragment?.enterTransition = Slide(Gravity.BOTTOM)

        childFragmentManager.addOnBackStackChangedListener(object : BackStackChangeListener(this) {
            override fun onBackStackChanged(name: String?, previousName: String?, count: Int, previousCount: Int) {
                navigationHost.refresh()
                if (count == 0) {
                    searchFragment?.collapseToolbar()
                    searchFragment?.expandToolbar()
                }
            }
        }.observeTag("suggest_fragment"))

        val view = layout.containerView
        onViewAttached(view)

        // refresh the navigation once after the first layout pass
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes this run only once, after the first layout
                // pass.
                layout.containerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                navigationHost.refresh()
            }
        })

        return view
    }

    @Suppress("ComplexMethod")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mapViewModel.progressState.observe(viewLifecycleOwner, Observer<MapViewModel.State?> {
            when (it) {
                MapViewModel.State.BUSY -> {
                    searchFragment?.setProgressVisible(true)
                    btnSave?.isEnabled = false
                }
                // A null state is handled like ERROR, so it also shows the connection toast and
                // re-enables save.
                MapViewModel.State.ERROR, null -> {
                    searchFragment?.setProgressVisible(false)
                    btnSave?.isEnabled = true

                    Toast.makeText(context, R.string.no_server_connect, Toast.LENGTH_LONG).show()
                }
                MapViewModel.State.IDLE -> {
                    searchFragment?.setProgressVisible(false)
                    btnSave?.isEnabled = viewModel.canSave()
                }
            }
        })

        // A missing or wrong "picker_type" argument fails fast. newInstance() always stores one.
        pickerType = arguments?.getSerializable("picker_type") as? PickerType
            ?: throw IllegalArgumentException("Must not be started without pickerType")

        // pickerType is non-null here because of the throw above.
        pickerType?.let { pickerType ->
            viewModel.initGeoJson(pickerType, arguments).observe(viewLifecycleOwner, this)
        }

        arguments?.getString("ooi_id")?.let { ooiId ->
            val ooiType = arguments?.getSerializable("ooi_type") as? OoiType
            viewModel.loadDetailed(ooiId, ooiType).observe(viewLifecycleOwner, Observer<OoiDetailed?> { ooi ->
                if (ooi != null) {
                    mapViewModel.setDetailedDataList(listOf(ooi))
                }
            })
        }

        mapViewModel.mapPosition.observe(viewLifecycleOwner, Observer {
            requestMapResult(object : ResultListener<MapBoxFragment.MapBoxController> {
                override fun onResult(result: MapBoxFragment.MapBoxController?) { result ?: return
                    // bbox takes priority over center. If a position has neither, the camera
                    // doesn't move.
                    it?.bbox?.let {
                        result.zoomTo(it)
                    } ?: it?.center?.let {
                        result.moveTo(it)
                    }
                }
            })
        })
    }

    override fun createNavigationView(): NavigationView =
        object : NavigationView(arrayListOf<NavigationItem?>().apply {
            this += NavigationItem(R.string.list, R.drawable.ic_menu_list_group_b_24dp, "item_list")
            this += NavigationItem(R.string.map, R.drawable.ic_menu_map_group_b, "navigation_item_map")
        }) {
            override fun activate(item: NavigationItem) {}

            override fun enableInteraction(enabled: Boolean) {}

            override fun enableSplitScreen() {}

            override fun hide() {}
        }

    override fun getDefaultNavigationItemTag(): String = "navigation_item_map"

    override fun getMapUIConfiguration(): SpeedDialConfig {
        val builder = super.getMapUIConfiguration().toBuilder()

        // usesSplitScreen() always returns false here, so the action layout height is always added
        // to the end padding unless padding is disabled.
        val mapPadding = if (usesSplitScreen()) 0 else
            context?.resources?.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height) ?: 0

        val hasFragmentAttached = isPaddingDisabled

        builder
            .setPaddingEnd(if (hasFragmentAttached) builder.paddingEnd else builder.paddingEnd + mapPadding)
            .setIconRes(8)
            .setLabelRes(0)
            .setShowLabels(false)
            .setScrimEnabled(true)

        // A missing suggest fragment counts as hidden. While suggestions are shown, the tools card
        // is faded to alpha 0.
        val showTools = !(suggestFragment?.isHidden ?: true)

        val helpContainerHeight = actionLayoutHelpContainer?.measuredHeight
            ?: DisplayUtils.dpToPx(requireContext(), 30f)

        val toolsCardHeight = toolsCardView?.measuredHeight ?: 0

        actionLayout?.let {
            it.animate()?.cancel()

            // When a fragment is attached or the map is ready, the action layout fades out and
            // slides down by its own measured height. Otherwise it returns to alpha 1 at its
            // resting position.
            val apply = hasFragmentAttached || mapControl.isMapReady
            it.animate()
                .alpha(if (apply) 0.0f else 1.0f)
                .translationY(if (apply) it.measuredHeight.toFloat() else 0f)
                ?.start()
        }

        val translationX: Float
        val translationY: Float
        val tools: Float

        // With the map ready, the tools card returns to its origin and fades out.
        if (mapControl.isMapReady) {
            translationX = 0f
            translationY = 0f
            tools = 0.0f
        } else {
            tools = if (hasFragmentAttached || showTools) 0.0f else 1.0f

            if (isBottomBarRoot) {
                translationX = builder.paddingTop / 2.0f
                // Example: a 90 px help container and a 60 px tools card give 90 - 60 / 2 = 60,
                // and the card moves up 60 px because the value is negated when applied.
                translationY = (helpContainerHeight - toolsCardHeight / 2).toFloat()
            } else {
                translationX = builder.paddingTop / 2.0f
                translationY = builder.paddingEnd.toFloat()
            }
        }

        // Only a fully visible card accepts clicks, so a faded-out card can't take taps.
        toolsCardView?.isClickable = tools == 1.0f

        // Cancel the running animation first, so an earlier one can't finish after this one and
        // overwrite the new alpha and translation.
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()
            ?.alpha(tools)
            ?.translationX(translationX)
            ?.translationY(-translationY)
            ?.start()

        return builder.build()
    }

    /**
     * Tags that are not a MapToolbarAction resolve to null and do nothing.
     */
    override fun onToolActionClick(tag: String) {
        when (MapToolbarAction.from(tag)) {
            MapToolbarAction.REDO -> viewModel.redo()
            MapToolbarAction.UNDO -> viewModel.undo()
        }
    }

    @Suppress("ComplexMethod")
    override fun getSnippetInfoView(fragment: MapFragment, snippet: OoiSnippet): View? {
        val options = viewModel.optionsForSnippet()
        val context = requireContext()
        return ScreenUtils.createLinearLayout(context).apply {
            for (option in options) {
                // A divider goes between buttons, never before the first.
                if (childCount > 0) {
                    addView(ScreenUtils.createDivider(requireContext()))
                }

                when (option) {
                    GeometryPickerViewModel.SnippetOptions.SET_POINT -> {
                        ScreenUtils.createButton(requireContext(), R.string.assume).apply {
                            setOnClickListener {
                                requestMapResult(object : ResultListener<MapBoxFragment.MapBoxController> {
                                    override fun onResult(result: MapBoxFragment.MapBoxController?) { result ?: return
                                        mapViewModel.clearContextualSnippet()

                                        val point = Point.builder().coordinates(snippet.point).build()

                                        viewModel.update(point)
                                        navigationHost.refresh()
                                    }
                                })
                            }
                            addView(this)
                        }
                    }
                }.let {} // makes the when exhaustive
            }
        }
    }

    @Suppress("ComplexMethod")
    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        super.onSnippetDragged(fragment, snippet, from, to)

        when (pickerType) {
            PickerType.POINT -> {
                val point = Point.builder().coordinates(to.toApiLocation()).build()
                viewModel.update(point)
            }
        }
    }

    @Suppress("ComplexMethod")
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        // Dismiss first in every branch. Positive saves and exits, negative leaves without saving,
        // and any other button only closes the dialog.
        if (fragment.tag == "exit_dialog") {
            fragment.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                notifyAndExit()
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                navigateBack()
            }
        } else if (fragment.tag == "reset_dialog") {
            fragment.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.resetGeometry()
            }
        } else {
            super.onClick(fragment, which)
        }
    }

    override fun onMapLongPressed(fragment: MapFragment, point: LatLng): Boolean {
        VibratorUtils.vibrateLongPress(context)

        when (pickerType) {
            PickerType.POINT -> {
                val geoPoint = Point.builder().coordinates(point.toApiLocation()).build()
                viewModel.update(geoPoint)
            }
        }

        // Always consumes the long click.
        return true
    }

    @Suppress("ComplexMethod")
    override fun onAction(fragment: SearchFragment?, action: SearchFragment.Action?) {
        // childFragmentManager is used below, so actions arriving while detached are ignored.
        if (!LocationConverter.canCommitTransaction(this)) return

        when (action) {
            SearchFragment.Action.MENU -> {
                // Because of the short-circuit, showExitDialog() only runs when the child back
                // stack is empty. If it shows the dialog, the dialog's buttons decide whether to
                // leave. Otherwise everything on the child stack is popped.
                if (childFragmentManager.backStackEntryCount == 0 && !showExitDialog()) {
                    navigateBack()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            SearchFragment.Action.OPEN -> {
                suggestFragment?.let { suggest ->
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggest.clearSuggestions()
                    }

                    childFragmentManager.beginTransaction()
                        .show(suggest)
                        .addToBackStack("suggest_fragment")
                        .commit()
                }
            }

            SearchFragment.Action.CLOSE -> {
                hideFragment(suggestFragment, "suggest_fragment")
            }
        }
    }

    /**
     * The exit dialog is tried only when super didn't handle back.
     */
    override fun onBackPressed(): Boolean = super.onBackPressed() || showExitDialog()

    override fun shouldOverlapBottomBar() = true

    override fun usesSplitScreen() = false

    /**
     * With no geometry nothing happens: the listener isn't called and the screen stays.
     */
    private fun notifyAndExit() {
        this.geoJson?.let {
            listener?.onPicked(this, it)
            navigateBack()
        }
    }

    /**
     * Returns whether the dialog was shown. With nothing to save, there is no dialog and the
     * caller may leave directly.
     */
    private fun showExitDialog(): Boolean {
        if (viewModel.canSave()) {
            showDialog(AlertDialogFragment
                .builder()
                .message(this.resources.getString(R.string.alert_discard_changes))
                .positiveButton(getString(R.string.yes))
                .neutralButton(getString(R.string.no))
                .negativeButton(getString(R.string.cancel))
                .build(), "exit_dialog")

            return true
        }

        return false
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.geometry_picker_reset) {
            showDialog(AlertDialogFragment
                .builder()
                .message(getString(R.string.alert_reset_generic))
                .positiveButton(getString(R.string.yes))
                .neutralButton(getString(R.string.no))
                .build(), "reset_dialog")

            return true
        }

        return false
    }

    override fun onQueryTextSubmit(fragment: SearchFragment?, query: String?) {
        // Submitting behaves exactly like a text change: the query goes to the suggest fragment.
        onQueryTextChange(fragment, query)
    }

    override fun onQueryTextChange(fragment: SearchFragment?, query: String?) {
        suggestFragment?.setQuery(query)
    }

    override fun onSuggestionClick(fragment: SuggestFragment?, suggestion: CoordinateSuggestion) {
        searchFragment?.collapseToolbar()

        bottomNavigation.selectItem("navigation_item_map", true)
        mapViewModel.showCoordinateSuggestion(suggestion)
    }

    override fun onSuggestionClick(fragment: SuggestFragment?, suggestion: LocationSuggestion) {
        searchFragment?.collapseToolbar()

        bottomNavigation.selectItem("navigation_item_map", true)
        mapViewModel.showLocationSuggestion(suggestion)
    }

    override fun onSuggestionClick(fragment: SuggestFragment?, suggestion: SearchSuggestion) {
        // A search suggestion re-runs the query with its title.
        onQueryTextSubmit(searchFragment, suggestion.title)
    }

    override fun onSuggestionClick(fragment: SuggestFragment?, suggestion: OoiSuggestion) {
        searchFragment?.collapseToolbar()

        bottomNavigation.selectItem("navigation_item_map", true)
        mapViewModel.showOoiSuggestion(suggestion)
    }

    override fun onTypeAhead(fragment: SuggestFragment, busy: Boolean) {
        // Progress is shown only while suggestions are visible.
        searchFragment?.setProgressVisible(busy && !fragment.isHidden)
    }

    companion object {
        @JvmStatic
        fun newInstance(
            type: PickerType = PickerType.POINT,
            currentPoint: ApiLocation? = null,
            additionalDetailedObjectId: String? = null,
            addtionalDetailedObjectType: OoiType? = null
        ): GeometryPickerModuleFragment {
            val fragment = GeometryPickerModuleFragment()

            fragment.arguments = Bundle().apply {
                putSerializable("picker_type", type as Serializable)

                // The location is stored only for POINT with a non-null point. "ooi_type" may be
                // stored alone, but it is read only when "ooi_id" is present.
                if (type == PickerType.POINT && currentPoint != null) {
                    BundleUtils.put(this, "location", currentPoint)
                }

                if (additionalDetailedObjectId != null) {
                    putString("ooi_id", additionalDetailedObjectId)
                }

                if (addtionalDetailedObjectType != null) {
                    putSerializable("ooi_type", addtionalDetailedObjectType as Serializable)
                }
            }

            return fragment
        }
    }
}
