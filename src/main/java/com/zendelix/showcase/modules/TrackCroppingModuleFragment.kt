/*
 * Lets the user trim the start and end of a track with a two-thumb range bar, and previews the
 * result in an elevation profile, start and end time labels, a distance label and the map.
 * onCreate reads the "ooi_id" argument and initializes the view model. onCreateView then builds
 * the views, sizing the range bar from the view model's interval count, so the view model must
 * exist before it runs. onActivityCreated subscribes to the track, the load result and navigation
 * events. Thumb moves become fractions that go to both the elevation profile and the view model,
 * and each emitted track redraws the labels and the map. Dialog answers are routed by tag, and
 * leaving through back or up is guarded by a discard-changes dialog whenever the view model
 * reports edits.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.formatter.Formatter
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.rangebar.OnRangeBarChangeListener
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.TrackCroppingViewModel
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.tint
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialConfig
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.map.geojson.GeoJsonSourceType
import com.zendelix.showcase.map.geojson.MapFeature
import com.zendelix.showcase.settings.DialogSettings

/**
 * Edits a track by cropping out a section at its start and end.
 */
class TrackCroppingModuleFragment : SplitScreenModuleFragment(), Toolbar.OnMenuItemClickListener,
    Observer<Track>, OnRangeBarChangeListener, AlertDialogFragment.Listener {

    /**
     * Assigned in onCreate from the "ooi_id" argument; onCreate throws before assigning if that
     * argument is missing.
     */
    private lateinit var trackId: String
    private lateinit var formatter: Formatter
    private lateinit var viewModel: TrackCroppingViewModel

    /**
     * Stores whether the first-launch hint dialog has been turned off; created in onCreateView
     * from the application context.
     */
    private var dialogSettings: DialogSettings? = null

    /**
     * The view references below stay null until onCreateView runs, so every use goes through a
     * safe call.
     */
    private var toolbar: Toolbar? = null
    private var distance: TextView? = null
    private var trackStartTime: TextView? = null
    private var trackEndTime: TextView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var rangeBar: RangeBar? = null
    private var croppingView: LinearLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var distanceContainer: RelativeLayout? = null
    private var timeRangeContainer: RelativeLayout? = null
    private var cropTrackButton: StandardButton? = null

    /**
     * This module is laid out on its own rather than in split-screen mode.
     */
    override fun usesSplitScreen(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val argumentTourId = arguments?.getString("ooi_id")

        // requireNotNull throws IllegalArgumentException with this message, so the fragment cannot
        // be created without a track id; newInstance always supplies one.
        requireNotNull(argumentTourId) { "Must not be started without OOI_ID parameter" }

        //id of track to be edited
        trackId = argumentTourId

        formatter = Formatter.create(requireContext())

        // The view model is scoped to this fragment, and initialize is called with the track id
        // and a null second argument on every onCreate.
        viewModel = ViewModelProvider(this).get(TrackCroppingViewModel::class.java)
        viewModel.initialize(trackId, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts in BUSY so the crop controls stay hidden until the load result observer below
        // switches to IDLE or ERRONEOUS.
        setProgressState(LoadingState.BUSY)

        // show the data
        viewModel.track().observe(viewLifecycleOwner, this)

        // Monitor the load result to toggle the loading state view
        viewModel.loadResult().observe(viewLifecycleOwner) { loadResult ->
            if (loadResult == null) {
                // A null load result hides the controls and shows the error state, whose reload
                // button returns to BUSY and calls viewModel.reload().
                setProgressState(LoadingState.ERRONEOUS)
            } else {
                setProgressState(LoadingState.IDLE)
            }
        }
        // Only CLOSE_SAVED leads away from the screen; any other event is only logged. Null events
        // are ignored.
        viewModel.navigationEventIfNotConsumed().observe(viewLifecycleOwner) { navigation ->
            navigation ?: return@observe
            when (navigation) {
                EditOoiViewModel.NavigationEvent.CLOSE_SAVED ->
                    navigateUp()
                else ->
                    Logger.debug(javaClass.name, "Skip navigation event $navigation")

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_track_cropping_module, inflater, container)

        // The toolbar is nested inside the app bar include, so it is looked up in two steps.
        toolbar = layout.findView<View>(R.id.app_bar_start)?.findViewById(R.id.toolbar)
        setupToolbar(toolbar)

        distance = layout.findView(R.id.crop_distance)
        croppingView = layout.findView(R.id.llDistance)
        trackStartTime = layout.findView(R.id.crop_time_start)
        trackEndTime = layout.findView(R.id.crop_time_end)
        loadingStateView = layout.findView(R.id.loading_state)
        // The profile is set up here, before onChanged first binds a track to it.
        elevationProfileView = layout.findView<OoiElevationProfileView>(R.id.elevation_profile_view)?.apply {
            setSimplificationEnabled(false)
            setConfiguration(OoiElevationProfileView.defaultConfiguration(this@TrackCroppingModuleFragment))
        }

        cropTrackButton = layout.findView(R.id.crop_track_button)

        distanceContainer = layout.findView(R.id.container_distance)
        timeRangeContainer = layout.findView(R.id.container_timerange)

        // The range bar has getNumberOfIntervals() ticks, so thumb indices run from 0 to that
        // count minus one, which onIndexChangeListener turns into fractions.
        rangeBar = layout.findView<RangeBar>(R.id.crop_track_range)?.apply {
            // On API 29 and higher, force dark is turned off so the night-mode colors chosen below
            // are not changed again by the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }
            setOnRangeBarChangeListener(this@TrackCroppingModuleFragment)
            setConnectingLineColor(ContextCompat.getColor(context, R.color.oa_map_position_color))
            setBarColor(ContextCompat.getColor(context, R.color.oa_gray_6f))
            setTickCount(viewModel.getNumberOfIntervals())
            setTickHeight(0f)
            setConnectingLineWeight(DisplayUtils.dpToPx(context, 1.0f))
            setBarWeight(DisplayUtils.dpToPx(context, 1.5f))
            // Thumb and pin colors swap between light and dark grays depending on night mode, so
            // the thumbs contrast with the pins.
            val thumbColor =
                if (!ScreenUtils.isNightMode(requireContext()))
                    ContextCompat.getColor(context, R.color.oa_gray_27)
                else
                    ContextCompat.getColor(context, R.color.oa_gray_e7)
            val pinColor =
                if (!ScreenUtils.isNightMode(requireContext()))
                    ContextCompat.getColor(context, R.color.oa_gray_e7)
                else
                    ContextCompat.getColor(context, R.color.oa_black)
            setThumbColorNormal(thumbColor)
            setThumbColorPressed(thumbColor)
            setThumbRadius(DisplayUtils.dpToPx(context, 4.0f))
            // The left thumb carries an "S" pin, and the right thumb is the finish-flag bitmap
            // tinted with the same pin color.
            setLeftPin("S", pinColor)
            setRightThumb(
                BitmapFactory.decodeResource(
                    resources, R.drawable.ic_sign_finish
                ).tint(pinColor)
            )
            setPins(false)
        }

        val context = requireActivity().applicationContext
        dialogSettings = DialogSettings(context)
        // A reload hides the controls again until the next load result arrives.
        loadingStateView?.setOnReloadClickListener {
            setProgressState(LoadingState.BUSY)
            viewModel.reload()
        }

        cropTrackButton?.apply {
            // Saving stays disabled until a thumb leaves the full range; onIndexChangeListener
            // enables it.
            isEnabled = false
            setOnClickListener {
                saveCroppedTrack()
            }
        }
        // consume touch events on the cropping panel
        croppingView?.setOnTouchListener { _, _ -> true }

        // Skipped on recreation, where a shown dialog fragment is restored by the fragment manager
        // rather than shown twice.
        if (savedInstanceState == null) {
            dialogSettings?.takeIf { it.shouldShowDialog("crop_track_first_launch_dialog") }?.also {
                val dialog: AlertDialogFragment = AlertDialogFragment.builder()
                    .title(resources.getString(R.string.track_crop))
                    .message(resources.getString(R.string.alert_cropping_firstlaunch_text))
                    .positiveButton(getString(R.string.ok))
                    .checkBox(true)
                    .checkBoxText(resources.getString(R.string.notShowAnymore))
                    .cancelable(true)
                    .cancelableOnTouchOutside(true)
                    .build()
                // The tag lets onClick recognize this dialog and store the "don't show again"
                // choice.
                showDialog(dialog, TAG_ALERT_DIALOG_CROP_TRACK)
            }
        }

        onViewAttached(layout.findView(R.id.fragment_container_list))

        return layout.containerView
    }

    /**
     * Saving goes through the view model; the screen closes when it emits CLOSE_SAVED.
     */
    private fun saveCroppedTrack() {
        viewModel.save()
    }

    /**
     * The reset item exists only while a crop is active, because onIndexChangeListener inflates
     * and clears the menu. Its answer arrives in onClick under TAG_ALERT_DIALOG_RESET.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.crop_track_reset -> {
                showDialog(
                    AlertDialogFragment.builder()
                        .message(getString(R.string.undo_crop_alert))
                        .positiveButton(getString(R.string.yes))
                        .negativeButton(getString(R.string.no))
                        .build(), TAG_ALERT_DIALOG_RESET
                )
                return true
            }
        }
        return false
    }

    private fun setProgressState(state: LoadingState) {
        loadingStateView?.state = state

        // Busy and error states use INVISIBLE rather than GONE, so the hidden controls keep their
        // space in the layout.
        when (state) {
            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> setContainerVisibility(View.VISIBLE)
            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> setContainerVisibility(View.INVISIBLE)
            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE -> setContainerVisibility(View.INVISIBLE)
        }
    }

    private fun setContainerVisibility(visibility: Int) {
        cropTrackButton?.visibility = visibility
        distanceContainer?.visibility = visibility
        timeRangeContainer?.visibility = visibility
        rangeBar?.visibility = visibility
    }

    /**
     * Each dialog is dismissed first, then handled by its tag. For the exit dialog, "yes" saves,
     * "no" leaves through super.navigateUp() to skip the unsaved-changes check, and the neutral
     * cancel only dismisses.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        fragment.dismiss()
        if (fragment.tag == TAG_ALERT_DIALOG_CROP_TRACK) {
            // The checkbox choice is stored whichever button closed the first-launch dialog.
            if (fragment.isChecked) {
                dialogSettings?.suppressDialog("crop_track_first_launch_dialog")
            }
        } else if (fragment.tag == TAG_ALERT_DIALOG_RESET) {
            // reset
            if (which == DialogInterface.BUTTON_POSITIVE) {
                resetCropping()
            }
        } else if (fragment.tag == TAG_ALERT_DIALOG_EXIT) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                saveCroppedTrack()
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                super.navigateUp()
            }
        }
    }

    private fun resetCropping() {
        // Moves the thumbs back to the full range, the same bounds that onIndexChangeListener
        // treats as uncropped.
        rangeBar?.setThumbIndices(0, viewModel.getNumberOfIntervals() - 1)
        viewModel.reset()
    }

    override fun onBackPressed(): Boolean {
        // Returns the default result when the base class handles back. Otherwise back is consumed
        // only when the exit dialog is shown. Example: base returns false and the view model has
        // changes, so the result is true.
        val defaultHandling = super.onBackPressed()
        return if (defaultHandling || !showExitDialog()) {
            defaultHandling
        } else {
            true
        }
    }

    /**
     * Returns true only when a dialog was shown, so callers know whether to proceed with leaving.
     */
    private fun showExitDialog(): Boolean {
        if (viewModel.hasChanged()) {
            showDialog(
                AlertDialogFragment.builder()
                    .message(getString(R.string.alert_discard_changes))
                    .positiveButton(getString(R.string.yes))
                    .negativeButton(getString(R.string.no))
                    .neutralButton(getString(R.string.cancel))
                    .build(), TAG_ALERT_DIALOG_EXIT
            )
            return true
        } else {
            return false
        }
    }

    override fun getMapUIConfiguration(): SpeedDialConfig {
        // overwrite default settings
        val builder = super.getMapUIConfiguration().toBuilder()

        // Moves the elevation profile clear of the status bar while the map UI is configured.
        ScreenUtils.adjustForStatusBar(requireActivity(), elevationProfileView)
        builder.setOverlay(false)
            .setIconRes(4)
            .setAutoCollapse(false)
            .setLabelRes(8)
            .setShowLabels(false)

        // Adds the cropping panel's height to the end padding so the speed dial clears the panel;
        // before the panel is laid out its height is 0 and nothing is added.
        builder.setPaddingEnd((croppingView?.height ?: 0) + builder.paddingEnd)

        return builder.build()
    }

    /**
     * Offers a list item and a map item; the map item's tag matches getDefaultNavigationItemTag,
     * so the map opens first.
     */
    override fun createNavigationView(): NavigationView {
        val listNavItem: NavigationItem =
            NavigationItem(
                R.string.list,
                R.drawable.ic_menu_list_group_b_24dp,
                "item_list"
            )
        val mapNavItem: NavigationItem =
            NavigationItem(
                R.string.map,
                R.drawable.ic_menu_map_group_b,
                "navigation_item_map"
            )
        val navList = ArrayList<NavigationItem>()
        navList.add(listNavItem)
        navList.add(mapNavItem)

        return object : NavigationView(navList) {}
    }

    override fun getDefaultNavigationItemTag(): String {
        return "navigation_item_map"
    }

    /**
     * Shows a [Track] on the map.
     *
     * @param track   the track of interest. Passing `null` will disable the view.
     */
    override fun onChanged(track: Track?) {
        // A null emission shows the error state and leaves the current views unchanged.
        if (track == null) {
            setProgressState(LoadingState.ERRONEOUS)
            return
        }

        // Update the elevation profile view
        elevationProfileView?.bind(oa, OAGlide.with(this), formatter, viewModel.getTrack() ?: track)

        distance?.also {
            // Set the track's distance
            it.text = formatter.lengthFormatter.fromMeters(track.getMetrics().getLength())
        }

        // Set the track's start time
        trackStartTime?.also {
            // Start and end times come from the view model rather than the track, and only the
            // time of day is shown.
            it.text = formatter.dateFormatter
                .fromMillis(viewModel.getStartDate()).formatWithFlags(android.text.format.DateUtils.FORMAT_SHOW_TIME)
        }

        // Set the track's end time
        trackEndTime?.also {
            it.text = formatter.dateFormatter
                .fromMillis(viewModel.getEndDate()).formatWithFlags(android.text.format.DateUtils.FORMAT_SHOW_TIME)
        }

        // show the final track immediately
        val result: List<MapFeature>? =
            FeatureFactory.createFeatures(
                requireContext(),
                track,
                GeoJsonSourceType.GEOJSON_TRACKING,
                true
            )
        // A null feature list becomes an empty one, so the template can still be added.
        val mapFeatures: MutableList<MapFeature> = result?.toMutableList() ?: arrayListOf()
        viewModel.getTrack()?.path?.let { geometry ->
            mapFeatures.addAll(FeatureFactory.createTemplate(geometry.asGeoJson()))
        }
        // All features are stored under the emitted track, and the map is framed on that track's
        // bounding box.
        val shownFeatures: Map<OoiDetailed, List<MapFeature>> = mapOf(track to mapFeatures.toList())
        mapViewModel.setDetailedData(shownFeatures, track.bbox)
        navigationHost.refresh()
    }

    override fun navigateUp() {
        // Leaves only when no discard-changes dialog was shown; otherwise onClick decides.
        if (!showExitDialog()) {
            super.navigateUp()
        }
    }

    override fun onIndexChangeListener(rangeBar: RangeBar?, leftThumbIndex: Int, rightThumbIndex: Int) {
        // Divides by the interval count minus one so the outer ticks map to 0.0 and 1.0. Example:
        // 11 intervals give a divisor of 10, so indices 2 and 8 become 0.2 and 0.8.
        val leftThumbPercent: Double = leftThumbIndex / (viewModel.getNumberOfIntervals() - 1.0)
        val rightThumbPercent: Double = rightThumbIndex / (viewModel.getNumberOfIntervals() - 1.0)
        // Both thumbs at the outer ticks means nothing is cropped, so saving is disabled and the
        // reset menu is removed.
        if (leftThumbIndex <= 0 && rightThumbIndex >= viewModel.getNumberOfIntervals() - 1) {
            cropTrackButton?.isEnabled = false
            toolbar?.menu?.clear()
        } else {
            cropTrackButton?.isEnabled = true
            // The menu is inflated only when empty, so repeated thumb moves do not add duplicate
            // reset items.
            if (toolbar?.menu?.size() == 0) {
                toolbar?.inflateMenu(R.menu.crop_track_menu)
                toolbar?.setOnMenuItemClickListener(this::onMenuItemClick)
            }
        }
        elevationProfileView?.setCropRange(leftThumbPercent, rightThumbPercent)
        viewModel.setCropRange(leftThumbPercent, rightThumbPercent)
    }

    /**
     * Reports every long press on the map as handled without acting on it.
     */
    override fun onMapLongPressed(fragment: MapFragment, point: LatLng): Boolean {
        return true
    }

    companion object {
        /**
         * The dialog tags let onClick tell apart the reset, exit and first-launch dialogs.
         */
        const val TAG_ALERT_DIALOG_RESET = "TAG_ALERT_DIALOG_RESET"
        const val TAG_ALERT_DIALOG_EXIT = "TAG_ALERT_DIALOG_EXIT"
        const val TAG_ALERT_DIALOG_CROP_TRACK = "TAG_ALERT_DIALOG_CROP_TRACK"

        /**
         * Creates a new instance.
         *
         * @param tourId the track's id
         *
         * @return a newly created fragment
         */
        fun newInstance(tourId: String): TrackCroppingModuleFragment =
            TrackCroppingModuleFragment().apply {
                // "module_title_id" sets the module title, and "ooi_id" is the id that onCreate
                // requires.
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.track_crop)
                    putString("ooi_id", tourId)
                }
            }
    }
}
