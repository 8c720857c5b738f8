package com.zendelix.sdk.api.buddybeacon

import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.standin.StandInApiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuddyBeaconApiTest : StandInApiTest() {

    private fun login(user: String, password: String) {
        // Logging out before each login means the session in use is always the one of the user
        // passed here.
        CommunityUserApi(oa, oa.configuration).logout().sync()
        assertTrue(CommunityUserApi(oa, oa.configuration).login(user, password).sync()!!.isSuccess)
    }

    /**
     * Each message puts the given latitude at the fixed longitude 11.06, with an ISO 8601
     * timestamp made from at in milliseconds.
     */
    private fun message(latitude: Double, at: Long) = BuddyBeaconMessage.builder()
        .point(ApiLocation(latitude, 11.06)).deviceInfo(oa.buddyBeacon().createDeviceInfo())
        .messageDateTime(TimestampUtils.iso8601Timestamp(at)).build()

    @Test
    fun positionsReachTheFollowersOnly() {
        val beacon = oa.buddyBeacon()
        login("bernd", "edelweiss")
        val now = System.currentTimeMillis()
        // Sends two positions a minute apart; the later one is at latitude 47.47.
        assertEquals(true, beacon.send(listOf(message(47.46, now - 60_000), message(47.47, now))).sync()!!.data)
        // anna does not follow bernd yet
        login("anna", "alpenrose")
        assertEquals(emptyList<Any>(), beacon.fetchLocationHistory(listOf("1002"))!!.sync()!!.data)
        login("bernd", "edelweiss")
        // Of the ids 1001 and 4711, only one follower comes back, and its first name is Anna.
        assertEquals(listOf("Anna"), beacon.addFollowers(listOf("1001", "4711")).sync()!!.data!!.map { it.firstName })
        login("anna", "alpenrose")
        val history = beacon.fetchLocationHistory(listOf("1002"))!!.sync()!!.data
        // The history is newest first: 47.47, sent at now, comes before 47.46, sent a minute
        // earlier.
        assertEquals(listOf(47.47, 47.46), history.map { it.point.latitude })
        assertEquals("1002", history[0].buddy.id)
        login("bernd", "edelweiss")
        assertEquals(true, beacon.removeFollowers(listOf("1001")).sync()!!.data)
        assertEquals(emptyList<Any>(), beacon.fetchFollowersList().sync()!!.data)
    }

    @Test
    fun shareLinkAndUserSuggestions() {
        val beacon = oa.buddyBeacon()
        login("anna", "alpenrose")
        // No link exists until requestShareLink creates one. fetchShareLink then returns the same
        // link, and after revokeShareLink it is null again.
        assertNull(beacon.fetchShareLink().sync()!!.data)
        val link = beacon.requestShareLink().sync()!!.data!!
        assertEquals(link, beacon.fetchShareLink().sync()!!.data)
        assertEquals(true, beacon.revokeShareLink().sync()!!.data)
        assertNull(beacon.fetchShareLink().sync()!!.data)
        assertEquals(listOf("Bernd Huber"), beacon.suggestUsers(UserSuggestQuery.builder().query("bern").build()).sync()!!.map { it.title })
    }

    @Test
    fun withoutLogInTheCallsSayNotLoggedIn() {
        CommunityUserApi(oa, oa.configuration).logout().sync()
        val result = oa.buddyBeacon().fetchFollowersList().sync()!!
        assertEquals(CommunityResult.Error.NOT_LOGGED_IN, result.error)
        assertNull(result.data)
        // Purchase validation without a session gives the same NOT_LOGGED_IN error.
        assertEquals(CommunityResult.Error.NOT_LOGGED_IN, oa.inAppPurchases().validatePurchase("pro", "o-1", "t-1", "pro", true).sync()!!.error)
    }
}
