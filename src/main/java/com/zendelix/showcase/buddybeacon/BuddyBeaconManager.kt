/*
 * Turns location updates into beacon messages and sends them at most once per configured send
 * interval through a BuddyBeaconSendQueue. Each accepted fix is built into a BuddyBeaconMessage,
 * added to the queue, and sent in a coroutine launched on the OAX object while a partial wake lock
 * keeps the CPU awake. start and stop toggle isActive and notify the active-changed listeners.
 * stop also sends a final update with no message, which cancels the OAX coroutine scope once it
 * finishes, and then clears the sending listeners. After every send attempt, sending listeners get
 * the time of the last successful periodic send.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import androidx.lifecycle.Observer
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.CrashlyticsAccess
import kotlinx.coroutines.launch

/**
 * As an androidx Observer it receives each emitted Location through onChanged; the constructor is
 * private, so instances come from the companion SingletonHolder.
 */
class BuddyBeaconManager private constructor(context: Context) : Observer<Location?> {
    private val appContext: Context = context.applicationContext
    private val beaconSendingListeners = mutableListOf<OnSendingStatusUpdatedListener>()
    private val beaconActiveChangedListeners = mutableListOf<OnActiveChangedListener>()
    private val oa = OAX(context)

    /**
     * Every use goes through ?., so a null queue turns adds and sends into no-ops and makes the
     * reported last-success time 0.
     */
    private var sendQueue: BuddyBeaconSendQueue? = BuddyBeaconSendQueue(oa)
    private val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

    var isActive: Boolean = false
        private set
    /**
     * 0 means nothing has been sent yet, so the first non-null fix is sent at once; only accepted
     * fixes move this stamp.
     */
    private var locationSendRequestedTimestamp = 0L

    override fun onChanged(location: Location?) {
        if (location == null) return
        val message: BuddyBeaconMessage = getBuddyBeaconMessage(location)

        if (locationSendRequestedTimestamp == 0L) {
            sendQueue?.add(message)
            sendLocation(message)
            locationSendRequestedTimestamp = System.currentTimeMillis()
        } else {
            // Example with sendInterval 30000 and a stamp of 1000: a fix at 20000 gives 19000 and
            // is dropped, while a fix at 32000 gives 31000, is sent, and moves the stamp to 32000.
            val requestTimestamp = System.currentTimeMillis()
            val secondsSinceLastSendRequest =
                requestTimestamp - locationSendRequestedTimestamp
            // Settings are constructed again for every fix, not cached in a field.
            if (secondsSinceLastSendRequest > BuddyBeaconSettings(appContext).sendInterval) {
                sendQueue?.add(message)
                sendLocation(message)
                locationSendRequestedTimestamp = requestTimestamp
            }
        }
    }

    fun start() {
        isActive = true
        updateBeaconActiveChangedListeners()
    }

    fun stop() {
        isActive = false
        updateBeaconActiveChangedListeners()
        // Final update: a null message with sendLastUpdate set, so the coroutine calls release
        // after sending.
        sendLocation(null, true)
        beaconSendingListeners.clear()
    }

    /**
     * The 30000 ms timeout on the wake lock frees it even if the coroutine never reaches its own
     * release call.
     */
    private fun sendLocation(message: BuddyBeaconMessage?, sendLastUpdate: Boolean = false) {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "OAapp::BBSendingWakelock"
        )
        wakeLock.acquire(30000)

        oa.launch {
            val result = sendQueue?.sendNewPosition(message, sendLastUpdate)
            // Success and error are checked separately, so a result can log both or neither.
            if (result?.data == true) {
                CrashlyticsAccess.logBuddyBeaconMessage("locationQueue sending result ${result.data}")
            }
            if (result?.error != null) {
                CrashlyticsAccess.logBuddyBeaconMessage("locationQueue sending error ${result.error}")
            }

            if (sendLastUpdate) {
                // This cancels the OAX scope, so it must come after sendNewPosition has returned.
                release()
            }

            updateBeaconSendingListeners()
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    /**
     * onChanged never passes lastMessage, so the expected next time is normally now plus
     * sendInterval. With lastMessage it equals the message time. A missing speed is sent as 0.0.
     */
    private fun getBuddyBeaconMessage(
        location: Location?, lastMessage: Boolean = false
    ): BuddyBeaconMessage {
        return BuddyBeaconMessage.builder()
            .point(location?.let { it.toApiLocation() }) // can be null if lastMessage
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oa.buddyBeacon().createDeviceInfo())
            .batteryPercent(batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(if (location?.hasSpeed() == true) location.speed.toDouble() else 0.0)
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(
                TimestampUtils.iso8601Timestamp(System.currentTimeMillis() +
                    if (lastMessage) 0L else BuddyBeaconSettings(
                        appContext
                    ).sendInterval
                )
            )
            .build()
    }

    private fun getLastPositionSentSucceededTime(): Long {
        // Falls back to 0 when the queue is null.
        return sendQueue?.lastPeriodicPositionSentSucceededTime ?: 0L
    }

    private fun updateBeaconSendingListeners() {
        // Listeners get the last successful periodic send time, not whether this particular send
        // worked.
        val lastBeaconSentAt = getLastPositionSentSucceededTime()
        for (listener in beaconSendingListeners) {
            listener.beaconSendingStatusUpdated(lastBeaconSentAt)
        }
    }

    private fun updateBeaconActiveChangedListeners() {
        beaconActiveChangedListeners.forEach {
            it.onActiveChanged(isActive)
        }
    }

    private fun release() {
        oa.cancel()
    }

    fun registerOnSendingStatusUpdatedListener(listener: OnSendingStatusUpdatedListener) {
        // Registering the same listener twice has no effect, and unregistering an absent one does
        // nothing.
        if (!beaconSendingListeners.contains(listener)) {
            beaconSendingListeners.add(listener)
        }
    }

    fun unregisterOnSendingStatusUpdatedListener(listener: OnSendingStatusUpdatedListener) {
        if (beaconSendingListeners.contains(listener)) {
            beaconSendingListeners.remove(listener)
        }
    }

    fun registerOnActiveChangedListener(listener: OnActiveChangedListener) {
        if (!beaconActiveChangedListeners.contains(listener)) {
            beaconActiveChangedListeners.add(listener)
        }
    }

    fun unregisterOnActiveChangedListener(listener: OnActiveChangedListener) {
        if (beaconActiveChangedListeners.contains(listener)) {
            beaconActiveChangedListeners.remove(listener)
        }
    }

    companion object : SingletonHolder<BuddyBeaconManager, Context>(::BuddyBeaconManager)

    interface OnSendingStatusUpdatedListener {
        fun beaconSendingStatusUpdated(lastBeaconSentAt: Long)
    }

    interface OnActiveChangedListener {
        fun onActiveChanged(active: Boolean)
    }
}
