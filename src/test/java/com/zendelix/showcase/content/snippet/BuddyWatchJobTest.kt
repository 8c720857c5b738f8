package com.zendelix.showcase.content.snippet

import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.ActionMenuView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingListFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuddyWatchJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun aLongPressPausesAndResumesWatchingABuddy() {
        val oa = OAX(RuntimeEnvironment.getApplication())
        oa.communityX().user().login("anna", "alpenrose").sync()
        val link = oa.buddyBeacon().requestShareLink().sync()!!.data!!
        oa.buddyBeacon().send(listOf(BuddyBeaconMessage.builder().point(ApiLocation(47.44, 11.07))
            .deviceInfo(oa.buddyBeacon().createDeviceInfo()).messageDateTime(TimestampUtils.iso8601Timestamp()).build())).sync()
        oa.communityX().user().logout().sync()
        oa.communityX().user().login("bernd", "edelweiss").sync()
        val app = AppRun()
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.await("anna") { app.module is BuddyBeaconFollowingListFragment && app.texts().any { it.startsWith("Anna") } }
        val list = app.module.childFragmentManager.fragments.single() as SnippetListFragment
        fun watch(item: Int) {
            assertTrue(app.find(app.texts(list.requireView()).first { it.startsWith("Anna") }, list.requireView()).performLongClick())
            app.idle()
            // pause and follow stand in the action mode's overflow
            app.views().filterIsInstance<ActionMenuView>().single { it.isShown }.menu.performIdentifierAction(item, 0)
            app.idle()
        }
        watch(R.id.item_pause_watching)
        app.await("paused") { app.shown("Paused") }
        watch(R.id.item_start_watching)
        app.await("watched") { !app.shown("Paused") }
    }
}
