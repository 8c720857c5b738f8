/*
 * Checks how the send queue handles positions the server refuses. A refused send yields a null
 * result instead of throwing, and positions queued while refused are all delivered once the user
 * logs in again. Both tests get their client from refusedByTheServer. The second test then logs
 * out and in again to get a session the reset server accepts.
 */
package com.zendelix.showcase.buddybeacon

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.standin.BuddyBeaconServices
import com.zendelix.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuddyBeaconSendQueueTest {

    private val server = StandInServer.start()

    /** bernd logs in, then the server forgets the log-in: each send is refused (401). */
    private fun refusedByTheServer(): OAX {
        server.reset()
        val oa = OAX(RuntimeEnvironment.getApplication())
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        // The second reset drops the session that the login above created, while the client keeps
        // it.
        server.reset()
        return oa
    }

    @Test
    fun aSendTheServerRefusesIsAFailedResultNotAnException() {
        val oa = refusedByTheServer()
        val message = BuddyBeaconMessage.builder().point(ApiLocation(47.4, 11.0))
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis())).build()
        val queue = BuddyBeaconSendQueue(oa).apply { add(message) }
        // A null from sendNewPosition is how a failed send shows up here.
        assertNull(runBlocking { queue.sendNewPosition(message, false) })
    }

    @Test
    fun positionsQueuedWhileTheServerRefusesAreAllSentOnceItAccepts() {
        val oa = refusedByTheServer()
        val queue = BuddyBeaconSendQueue(oa)
        // Thirty positions, oldest first, one minute apart, each with its own longitude; for
        // example, minutesAgo 30 gives 11.03 at now minus 1,800,000 ms.
        for (minutesAgo in 30 downTo 1) {
            queue.add(BuddyBeaconMessage.builder().point(ApiLocation(47.4, 11.0 + minutesAgo / 1000.0))
                .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis() - minutesAgo * 60_000L)).build())
        }
        // With a null message only the queued positions are sent, and while refused the result is
        // still null.
        assertNull(runBlocking { queue.sendNewPosition(null, false) })
        // Logging out and in again gives a session the reset server knows, so the next send can
        // succeed.
        CommunityUserApi(oa, oa.configuration).logout().sync()
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        assertEquals(true, runBlocking { queue.sendNewPosition(null, false) }?.data)
        // All thirty queued positions reached the server under "1002", so the refused attempt lost
        // none.
        assertEquals(30, BuddyBeaconServices.sent(server, "1002").size)
    }
}
