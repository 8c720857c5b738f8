package com.zendelix.showcase.buddybeacon

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingFragment
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingListFragment
import com.zendelix.showcase.content.verbose.VerboseDialogFragment
import com.zendelix.showcase.trackrecorder.Walk
import com.zendelix.standin.BuddyBeaconServices
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class BuddyBeaconJobTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()
    private val oa = OAX(application)

    private lateinit var app: AppRun

    /**
     * Resets the server and grants fine location before each test, so the app starts with position
     * access.
     */
    @Before
    fun setUp() {
        server.reset()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Logs out first so the new login replaces the session, and asserts success so a failed login
     * shows up here rather than as a later timeout.
     */
    private fun login(user: String, password: String) {
        CommunityUserApi(oa, oa.configuration).logout().sync()
        assertTrue(CommunityUserApi(oa, oa.configuration).login(user, password).sync()!!.isSuccess)
    }

    /** What bernd's beacon brought to the stand-in. */
    private fun sent() = BuddyBeaconServices.sent(server, "1002").map { ObjectMappers.getSharedMapper().treeToValue(it, BuddyBeaconMessage::class.java) }

    /**
     * The time from a message to the next one it announces, both parsed as ISO-8601 instants; it
     * is zero for the last message.
     */
    private fun BuddyBeaconMessage.expects() = Duration.between(Instant.parse(messageDateTime), Instant.parse(expectNextDateTime))

    /**
     * Finds the sharing notification by its exact text.
     */
    private fun sharing() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getCharSequence("android.text") == "Your location is shared with your buddies." }

    /**
     * Root of the dialog's own window; its views lie outside the activity's decor view, so
     * searches inside the dialog need this root.
     */
    private fun pages() = app.fragment(VerboseDialogFragment::class.java)!!.requireDialog().window!!.decorView

    @Test
    fun aBuddyIsFollowedThroughHerShareLinkAndOnlyAProMemberSharesHisPosition() {
        // anna shares her position, last sent ten minutes ago
        val sent = System.currentTimeMillis() - 600_000
        login("anna", "alpenrose")
        // Asks the server for a share link for the logged-in user; the link is opened later as a
        // view intent.
        val link = oa.buddyBeacon().requestShareLink().sync()!!.data!!
        oa.buddyBeacon().send(listOf(BuddyBeaconMessage.builder().point(ApiLocation(47.44, 11.07))
            .deviceInfo(oa.buddyBeacon().createDeviceInfo())
            .messageDateTime(TimestampUtils.iso8601Timestamp(sent)).build())).sync()
        login("bernd", "edelweiss")

        app = AppRun()
        // a sync of all the user's content still runs when the link is opened
        RepositoryManager.instance(application).requestCommunitySync()
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.await("the following list") { app.module is BuddyBeaconFollowingListFragment }
        // the age in whole minutes, as of the sync that brought it
        fun ages() = (10..(System.currentTimeMillis() - sent) / 60_000).map { Formatter.create(application).timeFormatter.fromMinutes(it.toDouble()).formatDuration(false) }
        // Accepts any whole-minute age from ten up to the present, because minutes can pass
        // between sending and display; for example, 12.5 minutes after sending the range is 10 to
        // 12.
        app.await("anna and the age of her position") { app.texts().let { texts -> texts.any { it in ages() } && texts.any { it.startsWith("Anna") } } }

        // bernd is no Pro member: sharing his position from the map's options offers Pro instead
        app.back()
        app.bottomBar(R.id.menu_item_map)
        app.tap(R.id.button_additional_map_options)
        // Each options menu entry carries its MenuItem as the view's tag; the last matching view
        // is clicked, being the one drawn on top.
        app.views().last { (it.tag as? MenuItem)?.itemId == R.id.map_buddybeacon }.performClick()
        // The dialog's tag tells the Pro offer apart from the sharing pages, which are also shown
        // in a VerboseDialogFragment.
        app.await("the Pro offer") { app.fragment(VerboseDialogFragment::class.java)?.tag == "dialog_bubbybeacon_sending_knowledgepages" }
        // closing the offer opens no sharing
        app.await("the offer's close") { app.views(pages()).any { it.id == R.id.knowledge_page_close && it.isShown } }
        app.views(pages()).last { it.id == R.id.knowledge_page_close && it.isShown }.performClick()
        app.idle()
        assertNull(app.fragment(VerboseDialogFragment::class.java))
        assertNull(app.fragment(BuddyBeaconFollowingFragment::class.java))
        // Closing the offer started nothing: the beacon stays off and no service start was queued.
        assertFalse(BuddyBeaconSettings(application).isBeaconActive())
        assertNull(shadowOf(application).peekNextStartedService())

        // as a Pro member he starts sharing through the same option's pages
        app.buyPro(server)
        // Once he is a Pro member, the same option opens the sharing pages instead of the offer.
        app.tap(R.id.button_additional_map_options)
        app.views().last { (it.tag as? MenuItem)?.itemId == R.id.map_buddybeacon }.performClick()
        app.await("the pages") { app.fragment(VerboseDialogFragment::class.java)?.dialog != null }
        // Taps happen inside the dialog's window; the test waits for Start to appear because the
        // pages change only after Next.
        app.tap("Next", pages())
        app.await("the pages' start") { app.texts(pages()).contains("Start") }
        app.tap("Start", pages())
        app.await("the sharing screen") { app.module is BuddyBeaconFollowingFragment }
        app.tap(R.id.buddybeacon_sending_button)
        // Taking the next started service both checks the start action and clears it, so the stop
        // check later sees only the new start.
        assertEquals(BuddyBeaconService.ACTION_START, shadowOf(application).nextStartedService.action)
        app.await("the sharing notification") { sharing() }
        // Feeds simulated fixes along a short two-point line to the running beacon.
        val walk = Walk(application, listOf(ApiLocation(47.40, 11.05), ApiLocation(47.41, 11.05)))
        walk.along(0.0, 100.0)
        // the first fix goes out at once, expecting the next one after the interval (10 min)
        app.await("the first beacon") { app.shown("Location sent just now") }
        // single also proves that only one beacon went out so far, and its point must be the
        // walk's first position.
        val first = sent().single()
        assertEquals(walk.at(0.0).latitude, first.point.latitude, 1e-9)
        assertEquals(Duration.ofMinutes(10), first.expects())

        // stopping sends a last message, expecting nothing more, and ends the service
        app.tap(R.id.buddybeacon_sending_button)
        // The second tap stops the service, and the notification and the active setting are gone
        // at once.
        assertEquals(BuddyBeaconService.ACTION_STOP, shadowOf(application).nextStartedService.action)
        assertFalse(sharing())
        assertFalse(BuddyBeaconSettings(application).isBeaconActive())
        // The last message reaches the server later than the stop, so the test waits for the
        // second record before checking that it announces no next message.
        app.await("the last beacon") { sent().size == 2 }
        assertEquals(Duration.ZERO, sent()[1].expects())
    }
}
