/*
 * Shows a one-line buddy beacon status banner whose text comes from the last beacon send time and
 * whose background colour comes from how stale that send is compared with the configured send
 * interval. When the view is attached while the beacon is active, sending is scheduled or the
 * banner is always visible, it registers for manager status callbacks and preference changes, and
 * starts a handler loop that refreshes the banner every uiRefreshInterval. Preference changes
 * re-run the refresh, adjust the polling period and tell the Listener whether to show the banner.
 * Detaching, or the beacon becoming fully idle, undoes that registration.
 */
package com.zendelix.showcase.buddybeacon.views

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppStyles
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.buddybeacon.Staleness
import java.util.concurrent.TimeUnit
import android.util.AttributeSet

/**
 * Listens both to beacon preference changes and to the manager's sending-status pushes, so the
 * banner updates on events as well as on its polling timer.
 */
class BuddyBeaconStatusBannerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    SharedPreferences.OnSharedPreferenceChangeListener,
    BuddyBeaconManager.OnSendingStatusUpdatedListener {

    /**
     * Callbacks to the host, which decides how to react to clicks and whether the banner is
     * actually displayed.
     */
    interface Listener {
        fun bannerClicked()
        fun showOrHideBanner(show: Boolean)
    }

    private val statusTextView = TextView(context)

    private val buddyBeaconSettings = BuddyBeaconSettings(context)

    /**
     * Notified when the banner is clicked or should be shown or hidden.
     */
    var listener: Listener? = null

    /**
     * Polling period for beacon sending status updates.
     */
    private var uiRefreshInterval = TimeUnit.SECONDS.toMillis(30)

    /**
     * Refreshes the banner and reschedules itself, so one post keeps a loop running until
     * removeCallbacks stops it; the delay is read on each run, so interval changes apply from the
     * next cycle.
     */
    private val uiUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            // While the beacon is inactive this passes 0, which updateBeaconStatus turns into the
            // "never sent" case.
            updateBeaconStatus(if (buddyBeaconSettings.isBeaconActive()) buddyBeaconSettings.getLastSentTime() else 0)
            handler.postDelayed(this, uiRefreshInterval)
        }
    }

    /**
     * Set from the view's XML attribute; when true the banner registers on attach and stays
     * registered even with the beacon idle.
     */
    private var alwaysVisible = false

    init {
        context.obtainStyledAttributes(attrs, AppStyles.Styleable.BuddyBeaconStatusBannerView)
            .apply {
                // Index 0 of the styleable array, defaulting to false when the attribute is
                // absent.
                alwaysVisible = getBoolean(0, alwaysVisible)
                recycle()
            }

        statusTextView.apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
            setPadding(2, 2, 2, 2)
            gravity = Gravity.CENTER_HORIZONTAL
            maxLines = 1
        }

        addView(statusTextView)

        // Initialize the view
        updateBeaconStatus(0)

        setOnClickListener {
            listener?.bannerClicked()
        }
    }

    /**
     * Update the banner with the last beacon sending time.
     */
    private fun updateBeaconStatus(lastBeaconSentAt: Long) {
        // Age of the last send in whole seconds, or -1 when none is known; for example, a send
        // 90000 ms ago gives 90.
        val lastBeaconSentSeconds =
            if (lastBeaconSentAt > 0)
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastBeaconSentAt)
            else -1L

        statusTextView.text = BuddyBeaconHelper.getBuddyBeaconSendingStatusMessage(
            context,
            lastBeaconSentAt
        )

        // The staleness colour compares that age with the send interval, also in seconds, so a
        // sendInterval of 300000 ms is passed as 300.
        setBackgroundColor(
            ContextCompat.getColor(
                context, Staleness.getBeaconSendingStalenessColorResId(
                    lastBeaconSentSeconds, TimeUnit.MILLISECONDS.toSeconds(buddyBeaconSettings.sendInterval)
                ).colorResId
            )
        )
    }

    private fun unregister() {
        // View.getHandler() is null while the view is not attached to a window, so the callback
        // can only be removed when one exists.
        if (handler != null) {
            handler.removeCallbacks(uiUpdateRunnable)
        }
        BuddyBeaconManager.getInstance(context).unregisterOnSendingStatusUpdatedListener(this)
        BuddyBeaconSettings.unregisterOnSharedPreferenceChangeListener(context, this)
    }

    private fun register() {
        BuddyBeaconManager.getInstance(context).registerOnSendingStatusUpdatedListener(this)
        BuddyBeaconSettings.registerOnSharedPreferenceChangeListener(context, this)
        if (handler != null) {
            handler.post(uiUpdateRunnable)
        }
    }

    /**
     * Called on relevant preference changes; it refreshes at once, then polls every minute if
     * sending is only scheduled, or every 30 seconds while active, and otherwise keeps the old
     * interval.
     */
    private fun bannerVisibilityChanges() {
        uiUpdateRunnable.run()
        if (!buddyBeaconSettings.isBeaconActive() && buddyBeaconSettings.isSendingScheduled()) {
            uiRefreshInterval = TimeUnit.MINUTES.toMillis(1)
        } else if (buddyBeaconSettings.isBeaconActive()) {
            uiRefreshInterval = TimeUnit.SECONDS.toMillis(30)
        }

        listener?.showOrHideBanner(buddyBeaconSettings.isBeaconActive() || buddyBeaconSettings.isSendingScheduled())

        // Once the beacon is idle and the banner is not always visible, polling and all listeners
        // stop, so later preference changes reach this view only after it is attached again.
        if (!buddyBeaconSettings.isBeaconActive() && !buddyBeaconSettings.isSendingScheduled() && !alwaysVisible) {
            unregister()
        }
    }

    override fun beaconSendingStatusUpdated(lastBeaconSentAt: Long) {
        updateBeaconStatus(lastBeaconSentAt)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key carries no specific preference, so nothing is refreshed.
        if (key == null) {
            return
        }

        when (key) {
            "buddybeacon_last_sent_time" -> bannerVisibilityChanges()
            "buddybeacon_status_active" -> bannerVisibilityChanges()
            "buddybeacon_pref_sending_duration" -> bannerVisibilityChanges()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Idle banners that are not always visible skip registration and keep their current
        // visibility.
        if (buddyBeaconSettings.isBeaconActive() || buddyBeaconSettings.isSendingScheduled() || alwaysVisible) {
            register()
            visibility = VISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the polling loop and drops both listeners so nothing keeps updating a detached
        // view.
        unregister()
        super.onDetachedFromWindow()
    }

}
