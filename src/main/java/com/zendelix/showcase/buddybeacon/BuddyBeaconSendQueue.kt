package com.zendelix.showcase.buddybeacon

import android.content.Context
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import android.os.BatteryManager
import com.zendelix.framework.LastKnownLocations
import com.zendelix.sdk.OAX
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.util.LocationConverter
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Queue of unsent messages, broken down to its minimum so it only carries
 * every position once.
 */
class BuddyBeaconSendQueue(val oa: OAX) {

    /**
     * The last time we got a successful response from the server when
     * sending positions. Reset to 0 after a successful last update.
     */
    var lastPeriodicPositionSentSucceededTime: Long = 0

    /**
     * Queue of unsent positions.
     */
    private val buddybeaconMessageQueue: LinkedList<BuddyBeaconMessage> = LinkedList()

    /**
     * How many calls are currently running inside submitQueue or submitSinglePosition.
     */
    private val threadsRunning = AtomicInteger()

    /**
     * Add a BuddyBeaconMessage to the queue.
     */
    fun add(message: BuddyBeaconMessage?) {
        // Null messages are ignored.
        if (message == null) {
            return
        }

        synchronized(buddybeaconMessageQueue) {
            // Duplicates are detected with equals, so an equal message is queued only once.
            if (!buddybeaconMessageQueue.contains(message)) {
                buddybeaconMessageQueue.add(message)
            }
        }
    }

    /**
     * Remove a position from the queue.
     * @param message the BuddyBeaconMessage to remove
     */
    private fun remove(message: BuddyBeaconMessage) {
        synchronized(buddybeaconMessageQueue) {
            buddybeaconMessageQueue.remove(message)
        }
    }

    /**
     * Sends the queue or a single position.
     * @param message the new message to send OR null in case you wanna send only the queue
     * @param sendLastUpdate if we have sent the entire queue, shall we send another message just to update the `expectNextDateTime`?
     */
    suspend fun sendNewPosition(
        message: BuddyBeaconMessage?,
        sendLastUpdate: Boolean
    ): CommunityResult<Boolean>? {
        // message = null => only send queue.
        return if (message == null) {
            // The queue path is taken only while at most one other submit call is running;
            // otherwise just a last update is sent.
            if (buddybeaconMessageQueue.size > 0 && threadsRunning.get() <= 1) {
                submitQueue(sendLastUpdate)
            } else {
                submitLastUpdate()
            }
        } else {
            // With a message, the queue is sent only if it holds more than one entry; otherwise
            // the message goes alone.
            if (buddybeaconMessageQueue.size > 1 && threadsRunning.get() <= 1) {
                submitQueue(sendLastUpdate)
            } else {
                submitSinglePosition(message)
            }
        }
    }

    /**
     * Sends ONLY the new position.
     */
    private suspend fun submitSinglePosition(message: BuddyBeaconMessage): CommunityResult<Boolean>? {
        return try {
            // The counter is decremented in finally, so an exception or cancellation cannot leave
            // it raised.
            threadsRunning.incrementAndGet()
            val result = oa.buddyBeacon().send(listOf(message)).coroutine.load()
            if (result?.data == true) {
                remove(message)
                lastPeriodicPositionSentSucceededTime = System.currentTimeMillis()
            }
            result
        } finally {
            threadsRunning.decrementAndGet()
        }
    }

    /**
     * Sends a BuddyBeaconMessage with the current position.
     */
    private suspend fun submitLastUpdate(): CommunityResult<Boolean>? {
        // Nothing is taken from or removed from the queue here, and threadsRunning is not counted.
        val result = oa.buddyBeacon().send(listOf(getLastBuddyBeaconMessage())).coroutine.load()
        if (result?.data == true) {
            // Zero marks that the last update went through, unlike the timestamp set after queued
            // sends.
            lastPeriodicPositionSentSucceededTime = 0
        }
        return result
    }

    private fun getLastBuddyBeaconMessage(): BuddyBeaconMessage {
        val loc = LastKnownLocations.getLastKnownLocation(oa.context)
        val messageBuilder = BuddyBeaconMessage.builder()
            .point(if (loc != null) loc.toApiLocation() else null)
            .accuracy(if (loc != null) loc.accuracy.toDouble() else null)
            .deviceInfo(oa.buddyBeacon().createDeviceInfo())
        val bm = oa.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val optionalMessage: BuddyBeaconMessage.Builder = messageBuilder
            .batteryPercent(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(if (loc != null && loc.hasSpeed()) loc.speed.toDouble() else 0.0)
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
        return optionalMessage.build()
    }

    /**
     * Sends the queued positions to the server.
     *
     * It is possible that the queue contains too many entries for one request.
     * In that case the last element is taken from a copy of the queue and sent with the full device info,
     * followed by the rest of the queue in chained batches.
     *
     * @param sendLastUpdate whether to send a last update after the queue has been sent successfully
     */
    private suspend fun submitQueue(sendLastUpdate: Boolean): CommunityResult<Boolean>? {
        val deviceInfo: DeviceInfo = oa.buddyBeacon().createDeviceInfo()
        return try {
            threadsRunning.incrementAndGet()
            val sentMessages = synchronized(buddybeaconMessageQueue) { LinkedList(buddybeaconMessageQueue) }
            val result = if (sentMessages.size > 25) {
                // The last entry is taken out before splitting so it is sent exactly once, first
                // and with the full device info. For example, with 60 queued, one goes alone and
                // the other 59 follow in slices.
                val lastMessage = sentMessages.last
                val lastMessageWithDeviceInfo = lastMessage.newBuilder()
                    .deviceInfo(deviceInfo)
                    .build()

                val queueSlices = CollectionUtils.splitBy(sentMessages.subList(0, sentMessages.size - 1), 25)

                // Batched entries carry only the external id and no expectNextDateTime, which
                // keeps the large requests small.
                val queueSlicesOfBeaconMessages = queueSlices.map { slice ->
                    slice.map { message ->
                        message.newBuilder()
                            .expectNextDateTime(null)
                            .deviceInfo(
                                DeviceInfo.builder()
                                    .externalId(deviceInfo.externalId)
                                    .build()
                            )
                            .build()
                    }
                }

                var baseRequest = oa.buddyBeacon().send(listOf(lastMessageWithDeviceInfo))

                // Each batch is chained after the previous request, so batches go out in queue
                // order after the lead message.
                queueSlicesOfBeaconMessages.forEach { batch ->
                    baseRequest = baseRequest.chainOptional {
                        oa.buddyBeacon().send(batch)
                    }
                }

                // Only the outcome of the whole chain is seen here, and success removes every sent
                // message from the queue.
                baseRequest.coroutine.load()
            } else {
                oa.buddyBeacon().send(sentMessages).coroutine.load()
            }

            if (result?.data == true) {
                synchronized(buddybeaconMessageQueue) { buddybeaconMessageQueue.removeAll(sentMessages) }
                lastPeriodicPositionSentSucceededTime = System.currentTimeMillis()
                if (sendLastUpdate) {
                    // The result of this extra update is not returned; callers get the queue's
                    // result.
                    submitLastUpdate()
                }
            }

            result
        } finally {
            threadsRunning.decrementAndGet()
        }
    }
}
