/*
 * Covers following a buddy beacon through share links. The first test has one user request a share
 * link and send a position through the SDK, then switches to a second user, opens the link in the
 * app and pauses and resumes watching from the long-press action mode. The second test reads a
 * seeded share link from the server's users.json and waits until the followed position is among
 * the map's rendered features. It then opens the link again and expects the list to show the
 * position's age in minutes. Both tests prepare their state with the SDK's sync() calls before
 * driving the app.
 */
package com.zendelix.showcase.content.snippet

import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import androidx.appcompat.widget.ActionMenuView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingListFragment
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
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
        // The SDK is used directly, beside the UI, and each sync() returns the call's result once
        // it finishes.
        val oa = OAX(RuntimeEnvironment.getApplication())
        oa.communityX().user().login("anna", "alpenrose").sync()
        // The link and the sent position belong to the first user. The log-out and second log-in
        // below make the app open the link as a follower.
        val link = oa.buddyBeacon().requestShareLink().sync()!!.data!!
        oa.buddyBeacon().send(listOf(BuddyBeaconMessage.builder().point(ApiLocation(47.44, 11.07))
            .deviceInfo(oa.buddyBeacon().createDeviceInfo()).messageDateTime(TimestampUtils.iso8601Timestamp()).build())).sync()
        oa.communityX().user().logout().sync()
        oa.communityX().user().login("bernd", "edelweiss").sync()
        val app = AppRun()
        // The link reaches the running activity as a VIEW intent, as if it were opened from
        // outside the app.
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.await("anna") { app.module is BuddyBeaconFollowingListFragment && app.texts().any { it.startsWith("Anna") } }
        // The following list must hold exactly one child fragment, the snippet list, or single()
        // throws.
        val list = app.module.childFragmentManager.fragments.single() as SnippetListFragment
        fun watch(item: Int) {
            // A long-press on the first row text that starts with the followed user's name opens
            // the action mode. The assertion requires the long click to be consumed.
            assertTrue(app.find(app.texts(list.requireView()).first { it.startsWith("Anna") }, list.requireView()).performLongClick())
            app.idle()
            // pause and follow stand in the action mode's overflow
            app.views().filterIsInstance<ActionMenuView>().single { it.isShown }.menu.performIdentifierAction(item, 0)
            app.idle()
        }
        // Pausing shows a "Paused" label, and starting again must remove it, so the second wait
        // checks that the label is gone.
        watch(R.id.item_pause_watching)
        app.await("paused") { app.shown("Paused") }
        watch(R.id.item_start_watching)
        app.await("watched") { !app.shown("Paused") }
    }
}

/** F3 from the seed: clara shares her beacon (a JVM of its own: the log-in is a singleton of the process). */
@RunWith(RobolectricTestRunner::class)
class BuddyFollowJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun annaFollowsClarasSeededLinkAndSeesHerOnTheMap() {
        val oa = OAX(RuntimeEnvironment.getApplication())
        oa.communityX().user().login("anna", "alpenrose").sync()
        val app = AppRun()
        // The link comes straight from the server's seeded users.json, so the test follows
        // whatever link the seed holds for that user.
        val link = server.data("users.json")["users"].first { it["username"].asText() == "clara" }["buddyBeacon"]["shareLink"].asText()
        // Finds the Mapbox fragment by tag inside the map container's fragment, and returns null
        // while either fragment is missing.
        fun box() = (app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment?)
            ?.childFragmentManager?.findFragmentByTag("map_box_fragment") as MapBoxFragment?
        app.await("the app knows anna, its map is ready") { UserRepositoryLiveData.getInstance(app.activity.application).value != null && box()?.isMapReady == true }
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.await("following list") { app.module is BuddyBeaconFollowingListFragment }
        // following turned the style's buddy-beacon overlay on: the watching button, and her last position on the map
        app.bottomBar(R.id.menu_item_map)
        app.await("the watching button") { app.views().any { it.id == R.id.button_beacon_watching && it.isShown } }
        // Relies on getMapAsync calling back synchronously because the map is already ready.
        // Otherwise m stays null and !! throws.
        fun map() = (app.views(box()!!.requireView()).first { it is MapView } as MapView).let { v -> var m: MapboxMap? = null; v.getMapAsync { m = it }; m!! }
        app.await("clara on the map") {
            // Queries all features rendered within the whole view's bounds and looks for one whose
            // "id" property is "1003".
            box()!!.requireView().let { v -> map().queryRenderedFeatures(RectF(0f, 0f, v.width.toFloat(), v.height.toFloat())).any { it.getStringProperty("id") == "1003" } }
        }
        // her link, opened again, lists her (synced by now) with her last position's age
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // The age check only needs some text ending in " min".
        app.await("clara followed") { app.module is BuddyBeaconFollowingListFragment && app.shown("Clara Moser") && app.texts().any { it.endsWith(" min") } }
    }
}
