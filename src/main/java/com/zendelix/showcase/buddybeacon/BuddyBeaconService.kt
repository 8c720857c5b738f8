/*
 * Every start command first promotes the service to the foreground, then dispatches on the action.
 * Start marks the beacon active in the settings, listens for sending status and feeds fast
 * location fixes to the manager. Stop and `onDestroy` share `end`, where the `running` flag keeps
 * the manager from being stopped twice. The active flag is cleared in the settings either way.
 * Each status callback stores the time of the last beacon sent.
 */
package com.zendelix.showcase.buddybeacon

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zendelix.location.FastLocationLiveData
import com.zendelix.mountnpass.R
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/**
 * Sends the user's position to the followers while it runs in the foreground: the start action
 * hands the device's fixes to [BuddyBeaconManager], the stop action sends a last update and ends
 * the service.
 */
class BuddyBeaconService : Service(), BuddyBeaconManager.OnSendingStatusUpdatedListener {

    /**
     * Lazy, so the manager is first fetched when `start` or `end` uses it.
     */
    private val manager by lazy { BuddyBeaconManager.getInstance(this) }
    /**
     * Guards against repeated start actions and against a second teardown in `onDestroy` after
     * stop.
     */
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel is created before `startForeground` posts a notification on its id.
        TrackRecorderService.createNotificationChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both actions arrive through startForegroundService, which asks for a foreground
        // notification either way.
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.ic_notification_start)
            .setContentTitle(getString(R.string.buddybeacon_heading))
            .setContentText(getString(R.string.buddybeacon_notification_sending))
            .build())
        // With a null or unknown action, only the foreground notification is shown and the service
        // keeps running.
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start() {
        if (running) return
        running = true
        BuddyBeaconSettings(this).setBeaconActive(true)
        manager.registerOnSendingStatusUpdatedListener(this)
        manager.start()
        // `observeForever` has no lifecycle owner, so only the `removeObserver` in `end` stops the
        // fixes.
        FastLocationLiveData.getInstance(this).observeForever(manager)
    }

    private fun stop() {
        end()
        // `true` also removes the notification.
        stopForeground(true)
        stopSelf()
    }

    private fun end() {
        if (running) {
            running = false
            FastLocationLiveData.getInstance(this).removeObserver(manager)
            manager.stop()
        }
        // Outside the `if`, so the flag is cleared even when `start` never ran.
        BuddyBeaconSettings(this).setBeaconActive(false)
    }

    override fun onDestroy() {
        end()
        super.onDestroy()
    }

    /**
     * Called by the manager after each send; it stores the timestamp for the rest of the app to
     * read.
     */
    override fun beaconSendingStatusUpdated(lastBeaconSentAt: Long) {
        BuddyBeaconSettings(this).setLastSentTime(lastBeaconSentAt)
    }

    companion object {
        const val ACTION_START = "action_beacon_start"
        const val ACTION_STOP = "action_beacon_stop"
        private const val NOTIFICATION_ID = 11
    }
}
