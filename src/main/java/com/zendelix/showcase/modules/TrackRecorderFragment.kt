/*
 * Ties this screen to TrackRecorderService and mirrors the recording on it. onCreate starts and
 * binds the service through the application context. When onServiceConnected runs, it loads the
 * track (the given id or the stored interrupted one), observes the track, navigation events and
 * tracking mode, and points the map at the service's locations. It then applies any template and
 * registers for collector and route updates, which onDestroy removes again. Until the service
 * connects, the buttons do nothing. Data updates fill the dashboard, whose cells switch between
 * recording and navigation figures as a route appears or goes away.
 */
package com.zendelix.showcase.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.framework.LastKnownLocations
import com.zendelix.mountnpass.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.asApiLocation
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackingCoordinator
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.trackrecorder.dashboard.TrackingViewContainer
import com.zendelix.showcase.trackrecorder.dashboard.TrackingViewContainer.ViewType

/**
 * The track recorder: starts and binds [TrackRecorderService], shows the recording's dashboard
 * (the route's course while navigating) and starts, pauses and stops the recording, opens new
 * segments, sets waypoints and adds photos. A template or navigation route given in the arguments
 * (or handed to an open recorder as intent data) is passed on to the service.
 */
class TrackRecorderFragment : ModuleFragment(), ServiceConnection, DataCollector.Listener, RouteCourseManager.Listener {

    /**
     * Null until the binding connects, and again after a disconnect or onDestroy; every use goes
     * through ?. so that nothing happens meanwhile.
     */
    private var service: TrackRecorderService? = null
    /**
     * Both views live only between onCreateView and onDestroyView. Service callbacks that arrive
     * without a view only update the plain fields.
     */
    private var dashboard: TrackingViewContainer? = null
    private var stateView: TextView? = null
    /**
     * Chooses the cell set in cells(); it is set by the first route course and reset by each route
     * change.
     */
    private var navigating = false
    /**
     * Taken from the observed track data; the edit-track navigation event is ignored while it is
     * null.
     */
    private var trackId: String? = null
    private var trackTitle: String? = null
    /**
     * The last reported fix. It is kept when an update brings no locations, and a picked photo is
     * placed there.
     */
    private var lastLocation: Location? = null

    /**
     * Created in onCreate, before any view or service callback can use them.
     */
    private lateinit var formatter: Formatter
    private lateinit var glideRequests: GlideRequests

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        formatter = Formatter.create(requireContext())
        glideRequests = OAGlide.with(this)
        // Started as well as bound, so the recording outlives this screen.
        val context = requireContext().applicationContext
        val intent = Intent(context, TrackRecorderService::class.java)
        context.startService(intent)
        // The binding answers later through onServiceConnected, which is where the service field
        // gets set.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppAnalytics.setScreenName(null, this)
        val view = inflater.inflate(R.layout.fragment_track_recorder, container, false)
        setupToolbar(view.findViewById<Toolbar>(R.id.toolbar))
        stateView = view.findViewById(R.id.track_recorder_state)
        // The cells follow the current navigating flag, so a view recreated during navigation
        // starts with the route figures.
        dashboard = TrackingViewContainer(requireContext(), cells()).also {
            view.findViewById<FrameLayout>(R.id.track_recorder_dashboard).addView(it)
        }
        view.findViewById<View>(R.id.track_recorder_start).setOnClickListener {
            // Without a location permission the user is asked first; the recording starts on a
            // later tap.
            if (LastKnownLocations.hasLocationPermission(this)) service?.start()
        }
        view.findViewById<View>(R.id.track_recorder_pause).setOnClickListener { service?.pause() }
        view.findViewById<View>(R.id.track_recorder_stop).setOnClickListener { service?.stop() }
        view.findViewById<View>(R.id.track_recorder_segment).setOnClickListener { service?.openNewSegment() }
        view.findViewById<View>(R.id.track_recorder_waypoint).setOnClickListener { addWaypoint() }
        view.findViewById<View>(R.id.track_recorder_image).setOnClickListener {
            // The picked image returns in onActivityResult under REQUEST_IMAGE.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE)
        }
        // If the service is already bound, as with a recreated view, the state text is filled at
        // once instead of waiting for the next state change.
        service?.let { updateState(it.state) }
        onViewAttached(view)
        return view
    }

    override fun onDestroyView() {
        dashboard = null
        stateView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        service?.let {
            // The fragment is registered as both listener types, so each cast selects one overload
            // and removes one registration.
            it.unregisterListener(this as DataCollector.Listener)
            it.unregisterListener(this as RouteCourseManager.Listener)
        }
        // Unbinds through the same application context that bound in onCreate.
        requireContext().applicationContext.unbindService(this)
        service = null
        super.onDestroy()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = (binder as TrackRecorderService.LocalBinder).service
        this.service = service
        val arguments = arguments
        // A recording interrupted earlier (its track is still stored) is continued, paused.
        service.track(
            arguments?.getString(ARG_OOI_ID) ?: TrackingSettings(requireContext()).recordingTrackId(),
            arguments?.getBoolean(ARG_START_DIRECTLY) == true
        ).observe(this) { data ->
            trackId = data?.track?.id
            trackTitle = data?.track?.title
            // the recording's notification names the track
            service.configureNotification { it.setContentText(trackTitle) }
            // Refreshed on each track update, so the state line carries the latest title.
            updateState(service.state)
        }
        service.navigationEvent.observe(this) { event ->
            val id = trackId
            // Only EDIT_TRACK leads anywhere, and only once a track id is known.
            if (event == TrackingCoordinator.NavigationEvent.EDIT_TRACK && id != null) {
                fragmentNavigator.navigateTo(EditTrackModuleFragment.newInstance(id, EditTrackModuleFragment.Origin.TRACK_RECORDER), null)
            }
        }
        // Each mode change is passed to the map once the map result is available.
        service.preferredTrackingMode.observe(this) { mode -> requestMapResult { it?.setTrackingMode(mode) } }
        // The map takes its locations from the service, so the map and the recording share the
        // same fix.
        requestMapResult { it?.setExternalLocationSource(service.locationSource) }
        // Template arguments given at creation can only be applied now that the service exists.
        arguments?.let { applyTemplate(it) }
        service.registerListener(this as DataCollector.Listener)
        service.registerListener(this as RouteCourseManager.Listener)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }

    /** Template arguments handed to the recorder when it is already open. */
    override fun consumeIntentData(data: Bundle): Boolean {
        // Returning false leaves intent data without a template id to other handlers.
        if (!data.containsKey(ARG_TEMPLATE_ID)) return false
        // Merged into the arguments, so a recreated screen and a later onServiceConnected see the
        // same values; keys already present are overwritten.
        arguments = (arguments ?: Bundle()).apply { putAll(data) }
        // With no service yet, onServiceConnected applies the merged arguments later.
        service?.let { applyTemplate(arguments!!) }
        return true
    }

    private fun applyTemplate(arguments: Bundle) {
        // Nothing happens without a template id, including after the id has been removed below.
        val templateId = arguments.getString(ARG_TEMPLATE_ID) ?: return
        // A missing mode, such as the null newInstance stores by default, falls back to TEMPLATE.
        val mode = arguments.getSerializable(ARG_TEMPLATE_MODE) as? TrackingCoordinator.TemplateMode
            ?: TrackingCoordinator.TemplateMode.TEMPLATE
        service?.updateTemplate(mode, templateId, arguments.getBoolean(ARG_DELETE_TEMPLATE))
        // Applied once: a recreated screen does not load the template again.
        arguments.remove(ARG_TEMPLATE_ID)
    }

    private fun addWaypoint() {
        val service = service ?: return
        // The waypoint goes on a freshly opened segment; if no segment is returned, no waypoint is
        // added.
        val segment = service.openNewSegment() ?: return
        service.addWaypointInformation(
            segment.id, getString(R.string.manually_waypoint), WaypointIcon.builder().name(WaypointIcon.Name.FLAG).build(), null
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker or a result without a URI adds nothing.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && uri != null) {
            // Before any location has arrived, lastLocation is null and the image gets no point.
            service?.addImage(Image.builder().id(uri.toString()).point(lastLocation?.asApiLocation()).build())
        }
    }

    /**
     * Four cells either way: while navigating, crossing, remaining distance, remaining time and
     * speed; otherwise speed, average speed, moving time and altitude.
     */
    private fun cells(): List<ViewType> = if (navigating) {
        listOf(ViewType.CROSSING_VIEW, ViewType.REMAINING_DISTANCE_VIEW, ViewType.REMAINING_TIME_VIEW, ViewType.CURRENT_SPEED_VIEW)
    } else {
        listOf(ViewType.CURRENT_SPEED_VIEW, ViewType.AVERAGE_SPEED_VIEW, ViewType.MOVING_TIME_VIEW, ViewType.CURRENT_ALTITUDE_VIEW)
    }

    private fun updateState(state: DataCollector.State) {
        // Until the track data arrives the title is empty, so the started and paused texts show
        // without a name.
        val title = trackTitle ?: ""
        stateView?.text = when (state) {
            DataCollector.State.STARTED -> PlaceholderFormatter.from(requireContext(), R.string.track_recorder_state_started).valueParam(title).format()
            DataCollector.State.PAUSED -> PlaceholderFormatter.from(requireContext(), R.string.track_recorder_state_paused).valueParam(title).format()
            DataCollector.State.STOPPED -> getString(R.string.track_recorder_state_stopped)
        }
    }

    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) = updateState(current)

    override fun onDataUpdated(data: DataCollectorBundle) {
        // Skipped while there is no view.
        dashboard?.apply(oa, glideRequests, formatter, data)
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // An empty batch keeps the previous fix.
        lastLocation = locations.lastOrNull() ?: lastLocation
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // The cells are rebuilt only on the first course after navigation begins; later courses
        // only update the values.
        if (!navigating) {
            navigating = true
            dashboard?.setCells(cells())
        }
        dashboard?.apply(oa, glideRequests, formatter, routeCourse)
    }

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // Any new route switches to the navigation cells; a null one, meaning the route was
        // removed, switches back to the recording cells.
        navigating = newRoute != null
        dashboard?.setCells(cells())
    }

    companion object {
        private const val ARG_OOI_ID = "track_recorder_ooi_id"
        private const val ARG_TEMPLATE_MODE = "track_recorder_template_mode"
        private const val ARG_TEMPLATE_ID = "track_recorder_template_id"
        private const val ARG_DELETE_TEMPLATE = "track_recorder_delete_template"
        private const val ARG_START_DIRECTLY = "track_recorder_start_directly"
        /**
         * Matched in onActivityResult to recognise the image picker's answer.
         */
        private const val REQUEST_IMAGE = 31

        /**
         * @param ooiId a track to continue, else a new one (or the interrupted recording)
         * @param templateMode how the template is followed: as a route to navigate or as a line to
         * follow
         * @param templateId the tour or track followed
         * @param deleteTemplate the template is deleted once loaded
         * @param startDirectly recording starts as soon as the track is there
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            context: Context,
            ooiId: String? = null,
            templateMode: TrackingCoordinator.TemplateMode? = null,
            templateId: String? = null,
            deleteTemplate: Boolean = false,
            startDirectly: Boolean = false
        ): TrackRecorderFragment = TrackRecorderFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", context.getString(R.string.track_recorder_title))
                putString(ARG_OOI_ID, ooiId)
                // A null mode is stored as null and read back as TEMPLATE by applyTemplate.
                putSerializable(ARG_TEMPLATE_MODE, templateMode)
                // Removed again by applyTemplate once used, so the template is loaded only once.
                putString(ARG_TEMPLATE_ID, templateId)
                putBoolean(ARG_DELETE_TEMPLATE, deleteTemplate)
                putBoolean(ARG_START_DIRECTLY, startDirectly)
            }
        }
    }
}
