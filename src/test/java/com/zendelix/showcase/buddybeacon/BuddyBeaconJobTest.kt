package com.zendelix.showcase.buddybeacon

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingListFragment
import com.zendelix.showcase.content.verbose.VerboseDialogFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuddyBeaconJobTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()
    private val oa = OAX(application)

    @Before
    fun setUp() = server.reset()

    private fun login(user: String, password: String) {
        CommunityUserApi(oa, oa.configuration).logout().sync()
        assertTrue(CommunityUserApi(oa, oa.configuration).login(user, password).sync()!!.isSuccess)
    }

    @Test
    fun aBuddyIsFollowedThroughHerShareLinkAndSendingNeedsPro() {
        // anna shares her position, last sent ten minutes ago
        val sent = System.currentTimeMillis() - 600_000
        login("anna", "alpenrose")
        val link = oa.buddyBeacon().requestShareLink().sync()!!.data!!
        oa.buddyBeacon().send(listOf(BuddyBeaconMessage.builder().point(ApiLocation(47.44, 11.07))
            .deviceInfo(oa.buddyBeacon().createDeviceInfo())
            .messageDateTime(TimestampUtils.iso8601Timestamp(sent)).build())).sync()
        login("bernd", "edelweiss")

        val app = AppRun()
        // a sync of all the user's content still runs when the link is opened
        RepositoryManager.instance(application).requestCommunitySync()
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.await("the following list") { app.module is BuddyBeaconFollowingListFragment }
        // the age in whole minutes, as of the sync that brought it
        fun ages() = (10..(System.currentTimeMillis() - sent) / 60_000).map { Formatter.create(application).timeFormatter.fromMinutes(it.toDouble()).formatDuration(false) }
        app.await("anna and the age of her position") { app.texts().let { texts -> texts.any { it in ages() } && texts.any { it.startsWith("Anna") } } }

        // bernd is no Pro member: sharing his position from the map's options offers Pro instead
        app.back()
        app.bottomBar(R.id.menu_item_map)
        app.tap(R.id.button_additional_map_options)
        app.views().last { (it.tag as? MenuItem)?.itemId == R.id.map_buddybeacon }.performClick()
        app.await("the Pro offer") { app.fragment(VerboseDialogFragment::class.java)?.tag == "dialog_bubbybeacon_sending_knowledgepages" }
        assertFalse(BuddyBeaconSettings(application).isBeaconActive())
        assertNull(shadowOf(application).peekNextStartedService())
    }
}
