package com.zendelix.showcase.buddybeacon

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuddyBeaconSendQueueTest {

    @Test
    fun aSendTheServerRefusesIsAFailedResultNotAnException() {
        val server = StandInServer.start().apply { reset() }
        val oa = OAX(RuntimeEnvironment.getApplication())
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        server.reset() // the server forgets the log-in: 401
        val message = BuddyBeaconMessage.builder().point(ApiLocation(47.4, 11.0))
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis())).build()
        val queue = BuddyBeaconSendQueue(oa).apply { add(message) }
        assertNull(runBlocking { queue.sendNewPosition(message, false) })
    }
}
