/*
 * Runs an Android service that records a track through a RouteCourseManager and keeps a foreground
 * notification whose single button matches the recording state. onCreate builds the manager, a
 * TrackingCoordinator and two route-course handlers, and registers them as listeners, so it must
 * run before any other member, since those fields are lateinit. Notification buttons come back as
 * PendingIntents to onStartCommand, which calls start, pause, stop or retriggerStart. The manager
 * reports each state change to onStateChanged, which refreshes the notification, saves the state
 * to TrackingSettings and adjusts the preferred tracking mode. Bound clients reach the instance
 * through LocalBinder, and template, waypoint and image calls are passed on to the coordinator.
 */
package com.zendelix.showcase.trackrecorder

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.mountnpass.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.CrashlyticsAccess
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.map.TrackingMode
import com.zendelix.showcase.navigation.NotificationRouteCourseHandler
import com.zendelix.showcase.navigation.TTSRouteCourseHandler
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image

class TrackRecorderService : Service(), DataCollector.Listener {

    /**
     * Each value travels in the EXTRA_NOTIFICATION_ACTION extra, and its ordinal is the
     * PendingIntent request code (START 0, PAUSE 1, STOP 2, RETRIGGER_START 3), so reordering the
     * values changes those codes.
     */
    enum class Action {
        START, PAUSE, STOP, RETRIGGER_START
    }

    /**
     * Holds the saved recording state; onCreate and onDestroy force it to STOPPED, and
     * onStateChanged writes every change reported by the manager.
     */
    private lateinit var trackingSettings: TrackingSettings

    private lateinit var routeCourseManager: RouteCourseManager
    private lateinit var trackingCoordinator: TrackingCoordinator

    private lateinit var ttsRouteCourseHandler: TTSRouteCourseHandler
    private lateinit var notificationRouteCourseHandler: NotificationRouteCourseHandler

    /**
     * One builder is shared by every notification update, and configureNotification lets callers
     * change it, so those changes persist into later rebuilds.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    private val binder = LocalBinder()
    /**
     * Starts at FOLLOW and is changed only by onStateChanged and onTrackingThresholdCrossed;
     * postValue lets those callbacks run off the main thread, but value won't show the new mode
     * until the post is delivered.
     */
    var preferredTrackingMode: MutableLiveData<TrackingMode> = MutableLiveData<TrackingMode>().apply { value = TrackingMode.FOLLOW }

    /**
     * Listens on the local broadcast manager and stops recording on logout; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private val logoutBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            stop()
        }
    }

    /**
     * STARTED shows the tracking title with a pause button and PAUSED shows the paused title with
     * a start button, both through startForeground with the same id so the notification is
     * replaced; STOPPED removes it, and any other state leaves it as it is.
     */
    private fun updateNotification(state: DataCollector.State) {
        when (state) {
            DataCollector.State.STARTED -> {
                // Without clearing, addAction would pile up, and start, pause, start would show
                // two buttons.
                notificationBuilder.mActions.clear()

                notificationBuilder
                    .setContentTitle(resources.getString(R.string.notification_channel_tracking))
                    .addAction(notificationActionFor(this, R.drawable.ic_notification_pause, resources.getString(R.string.tourplanner_pause), Action.PAUSE))
                startForeground(TRACKING_NOTIFICATION_ID, notificationBuilder.build())
            }

            DataCollector.State.PAUSED -> {
                notificationBuilder.mActions.clear()

                notificationBuilder
                    .setContentTitle(resources.getString(R.string.tourplanner_paused))
                    .addAction(notificationActionFor(this, R.drawable.ic_notification_start, resources.getString(R.string.tourplanner_start), Action.START))
                startForeground(TRACKING_NOTIFICATION_ID, notificationBuilder.build())
            }

            DataCollector.State.STOPPED -> {
                // The notification is cancelled by id, then stopForeground(true) takes the service
                // out of the foreground and removes its notification too.
                NotificationManagerCompat.from(this).cancel(TRACKING_NOTIFICATION_ID)
                stopForeground(true)
            }
            else -> {}
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel(this)

        trackingSettings = TrackingSettings(this)

        // Always reset the recording state when the service has (re)started
        if (trackingSettings.state != DataCollector.State.STOPPED) {
            trackingSettings.state = DataCollector.State.STOPPED
        }

        // Developer settings may be null: then voice output is off and the second flag is true, so
        // null gives (false, true), and simulated location turns that flag false.
        val developerSettings = OAApplication.getDeveloperSettings(this)

        routeCourseManager = RouteCourseManager(this,
            developerSettings != null && developerSettings.isVoiceOutputEnabled,
            developerSettings == null || !developerSettings.isLocationSimulated)

        // The manager is initialized before anything registers on it, and this service registers
        // to receive onStateChanged and onTrackingThresholdCrossed.
        routeCourseManager.initialize()
        routeCourseManager.registerListener(this)

        trackingCoordinator = TrackingCoordinator(application, routeCourseManager)

        ttsRouteCourseHandler = TTSRouteCourseHandler(this)
        ttsRouteCourseHandler.initialize()
        // The handler implements both listener interfaces, so each cast picks one overload and
        // registers it under each; onDestroy unregisters it the same way.
        routeCourseManager.registerListener(ttsRouteCourseHandler as DataCollector.Listener)
        routeCourseManager.registerListener(ttsRouteCourseHandler as RouteCourseManager.Listener)

        notificationRouteCourseHandler = NotificationRouteCourseHandler(applicationContext)
        routeCourseManager.registerListener(notificationRouteCourseHandler)

        val intent = Intent(this, TrackRecorderService::class.java)
        // The content intent targets this service with no action extra, so a tap only reaches
        // onStartCommand, which ignores it.
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.ic_notification_start)
            .setContentTitle(getString(R.string.notification_channel_tracking))
            .setContentIntent(PendingIntent.getService(this, CONTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))


        LocalBroadcastManager.getInstance(applicationContext).apply {
            registerReceiver(logoutBroadcastReceiver, IntentFilter().apply {
                addAction("com.zendelix.sdk.UserDidLogout")
            })
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(applicationContext).apply {
            unregisterReceiver(logoutBroadcastReceiver)
        }

        // Listeners are removed before the manager and coordinator are released, so no callback
        // arrives after release.
        routeCourseManager.unregisterListener(this)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as DataCollector.Listener)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(notificationRouteCourseHandler)

        routeCourseManager.release()
        trackingCoordinator.release()

        ttsRouteCourseHandler.release()

        // Resetting here keeps a stopped service from leaving a STARTED or PAUSED state saved.
        if (trackingSettings.state != DataCollector.State.STOPPED) {
            trackingSettings.state = DataCollector.State.STOPPED
        }
    }

    /**
     * Intents with no extra, or with an extra that isn't an Action, do nothing. START_NOT_STICKY
     * means the system won't recreate the service after killing it, and a later onCreate resets
     * the saved state anyway.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val actionIntent = intent
        if (actionIntent != null && actionIntent.hasExtra(EXTRA_NOTIFICATION_ACTION)) {
            val action = actionIntent.getSerializableExtra(EXTRA_NOTIFICATION_ACTION) as? Action
            if (action != null) {
                when (action) {
                    Action.START -> start()
                    Action.PAUSE -> pause()
                    Action.STOP -> stop()
                    Action.RETRIGGER_START -> retriggerStart()
                }
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Reads the manager directly, so it reflects the live state rather than the saved copy in
     * trackingSettings.
     */
    val state: DataCollector.State
        get() {
            return routeCourseManager.state
        }

    val isActive: Boolean
        get() = routeCourseManager.isActive

    /**
     * Allows altering the notificationBuilder.
     */
    fun configureNotification(configure: (NotificationCompat.Builder) -> Unit) {
        // Changes take effect at the next updateNotification, because that is where the builder is
        // built.
        configure(notificationBuilder)
    }

    /**
     * Each read wraps the same manager in a new source object.
     */
    val locationSource: TrackRecorderExternalLocationSource
        get() = TrackRecorderExternalLocationSource(routeCourseManager)

    /**
     * Tries to set and load the template and make the progress data available via
     * [progressState].
     */
    fun tryReloadTemplate() {
        trackingCoordinator.tryReloadTemplate()
    }

    fun updateTemplate(templateMode: TrackingCoordinator.TemplateMode, templateId: String, deleteTemplate: Boolean) {
        trackingCoordinator.updateTemplate(templateMode, templateId, deleteTemplate)
    }

    fun track(ooiId: String? = null, startDirectly: Boolean = false): LiveData<TrackingCoordinator.TrackingData> {
        return trackingCoordinator.track(ooiId, startDirectly)
    }

    fun addImage(image: Image): Boolean {
        return trackingCoordinator.addImage(image)
    }

    fun openNewSegment(): Segment? {
        return trackingCoordinator.openNewSegment()
    }

    fun addWaypointInformation(id: String, title: String, icon: WaypointIcon, description: String?) {
        return trackingCoordinator.addWaypointInformation(id, title, icon, description)
    }

    fun deleteWaypointInformation(id: String) {
        return trackingCoordinator.deleteWaypointInformation(id)
    }

    val navigationEvent: LiveData<TrackingCoordinator.NavigationEvent>
        get() = trackingCoordinator.navigationEvent

    val progressState: LiveData<MapViewModel.State>
        get() = trackingCoordinator.progressState

    /**
     * Recording starts first; the buddy beacon check then runs, and its result arrives through a
     * callback.
     */
    fun start() {
        routeCourseManager.start()
        checkAndStartBuddyBeaconService()
    }

    fun pause() {
        // pause and stop stop the beacon before the manager changes state, which is the reverse of
        // start.
        checkAndStopBuddyBeaconService()
        routeCourseManager.pause()
    }

    fun stop() {
        checkAndStopBuddyBeaconService()
        routeCourseManager.stop()
    }

    /**
     * STOPPED does nothing; STARTED pauses and then starts again, and PAUSED or any other
     * non-stopped state just starts, so PAUSED to STARTED goes through one start.
     */
    fun retriggerStart() {
        val current = state
        if (state != DataCollector.State.STOPPED) {
            if (current == DataCollector.State.STARTED) {
                pause()
            }

            start()
        }
    }

    /**
     * The overloads hand both listener kinds straight to the manager; callers must unregister with
     * the matching overload.
     */
    fun registerListener(listener: DataCollector.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun unregisterListener(listener: DataCollector.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun registerListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun unregisterListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    override fun onLocationsUpdated(locations: List<Location>) {}

    /**
     * The order is notification, then saved state, then tracking mode. STARTED turns
     * FOLLOW_WITH_BEARING into FOLLOW_WITH_HEADING, PAUSED and STOPPED turn FOLLOW_WITH_HEADING
     * back into FOLLOW_WITH_BEARING, and FOLLOW is left alone.
     */
    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
        updateNotification(current)

        trackingSettings.state = current

        when (current) {
            DataCollector.State.STARTED -> {
                if (preferredTrackingMode.value == TrackingMode.FOLLOW_WITH_BEARING) {
                    preferredTrackingMode.postValue(TrackingMode.FOLLOW_WITH_HEADING)
                }
            }
            DataCollector.State.PAUSED -> {
                if (preferredTrackingMode.value == TrackingMode.FOLLOW_WITH_HEADING) {
                    preferredTrackingMode.postValue(TrackingMode.FOLLOW_WITH_BEARING)
                }
            }
            DataCollector.State.STOPPED -> {
                if (preferredTrackingMode.value == TrackingMode.FOLLOW_WITH_HEADING) {
                    preferredTrackingMode.postValue(TrackingMode.FOLLOW_WITH_BEARING)
                }
            }
            else -> {}
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
    }

    /**
     * This sets the mode whatever the recording state is: low speed gives FOLLOW and higher speed
     * gives FOLLOW_WITH_HEADING, which onStateChanged may later turn into bearing mode.
     */
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        preferredTrackingMode.postValue(if (isLowSpeed)
            TrackingMode.FOLLOW
        else
            TrackingMode.FOLLOW_WITH_HEADING)
    }

    fun removeTemplate() {
        trackingCoordinator.removeTemplate()
    }

    /**
     * The beacon starts only if the feature is allowed, the user enabled it, it isn't already
     * active and the resource flag is true; the permission answer arrives asynchronously, so the
     * other checks run inside the callback.
     */
    private fun checkAndStartBuddyBeaconService() {
        val buddyBeaconSettings = BuddyBeaconSettings(this)
        BuddyBeaconHelper.buddyBeaconSendingFeatureAllowed(application) { allowed ->
            if (allowed
                    && buddyBeaconSettings.isEnabled()
                    && !buddyBeaconSettings.isBeaconActive()
                    && resources.getBoolean(R.bool.buddy_beacon__enabled)) {
                CrashlyticsAccess.logBuddyBeaconMessage("service started along with track recording")
                Intent(this, BuddyBeaconService::class.java).apply {
                    action = "action_beacon_start"
                }.also {
                    ContextCompat.startForegroundService(this, it)
                }
            }
        }
    }

    /**
     * Unlike starting, this checks neither the feature permission nor the resource flag; any
     * enabled and active beacon is sent the stop action through startForegroundService.
     */
    private fun checkAndStopBuddyBeaconService() {
        val buddyBeaconSettings = BuddyBeaconSettings(this)
        if (buddyBeaconSettings.isEnabled()
                && buddyBeaconSettings.isBeaconActive()) {
            CrashlyticsAccess.logBuddyBeaconMessage("service stopped along with track recording")
            Intent(this, BuddyBeaconService::class.java).apply {
                action = "action_beacon_stop"
            }.also {
                ContextCompat.startForegroundService(this, it)
            }
        }
    }

    /**
     * Only in-process clients can use this binder, because it hands out the service object itself.
     */
    inner class LocalBinder : Binder() {
        val service: TrackRecorderService
            get() = this@TrackRecorderService
    }

    companion object {
        private const val EXTRA_NOTIFICATION_ACTION = "notification_action"
        /**
         * This id is shared by startForeground and cancel, so both act on the same notification.
         */
        const val TRACKING_NOTIFICATION_ID = 10

        /** Apart from the actions' codes (their ordinals), so no action's extra lands in it. */
        private const val CONTENT_REQUEST_CODE = 100

        /** The channel the recorder, navigation and buddy beacon notifications post to. */
        fun createNotificationChannel(context: Context) {
            // Both callers run this in each onCreate; creating a channel whose id already exists
            // doesn't add a second channel. IMPORTANCE_LOW posts the notification without sound.
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(
                    context.getString(R.string.notification_channel_tracking_id), NotificationManagerCompat.IMPORTANCE_LOW
                ).setName(context.getString(R.string.notification_channel_tracking)).build()
            )
        }

        /**
         * The ordinal as request code gives each action its own PendingIntent, for example PAUSE
         * gets 1; FLAG_UPDATE_CURRENT then replaces the extra of an earlier intent with the same
         * code, and FLAG_IMMUTABLE keeps others from changing it.
         */
        fun notificationActionFor(context: Context, icon: Int, title: String, action: Action): NotificationCompat.Action {
            val id = action.ordinal
            val intent = Intent(context, TrackRecorderService::class.java)
            intent.putExtra(EXTRA_NOTIFICATION_ACTION, action)
            return NotificationCompat.Action(icon, title,
                PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    }
}
