/*
 * Drives the buddy-beacon flow of a Pro user through the app. The map's options menu opens the
 * intro pages, and their Next and Start lead to the sharing screen. Its Add opens a user picker,
 * where a search selects a buddy. The test then waits for that buddy in the followers' list on
 * screen. Through the SDK it also confirms that the server's followers list holds exactly that one
 * id.
 */
package com.zendelix.showcase.buddybeacon

import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingFragment
import com.zendelix.showcase.buddybeacon.follow.UserPickerFragment
import com.zendelix.showcase.content.verbose.VerboseDialogFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuddyPickerJobTest {

    private val server = StandInServer.start()
    /**
     * Built with the instance, before setUp resets the server; the same client logs in and later
     * queries the followers.
     */
    private val oa = OAX(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = server.reset()

    @Test
    fun aProMemberPicksABuddyWhoThenFollowsHim() {
        // Logging out first means the login below starts without a stored session.
        CommunityUserApi(oa, oa.configuration).logout().sync()
        assertTrue(CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()!!.isSuccess)
        val app = AppRun()
        app.buyPro(server)
        app.bottomBar(R.id.menu_item_map)
        app.tap(R.id.button_additional_map_options)
        // Menu entries are matched by the MenuItem in their tag; last takes the final matching
        // view.
        app.views().last { (it.tag as? MenuItem)?.itemId == R.id.map_buddybeacon }.performClick()
        app.await("the pages") { app.fragment(VerboseDialogFragment::class.java)?.dialog != null }
        // The intro pages live in a dialog window, so their texts are searched in its decor view
        // rather than in the activity's.
        val pages = app.fragment(VerboseDialogFragment::class.java)!!.requireDialog().window!!.decorView
        app.await("the pages' next") { app.texts(pages).contains("Next") }
        app.tap("Next", pages)
        app.await("the pages' start") { app.texts(pages).contains("Start") }
        app.tap("Start", pages)
        app.await("the sharing screen") { app.module is BuddyBeaconFollowingFragment }

        app.tap("Add")
        app.await("the picker") { app.module is UserPickerFragment }
        // single together with isShown picks the visible search field among views sharing the id;
        // "ann" is enough to get Anna Berger suggested.
        app.views().filterIsInstance<EditText>().single { it.id == R.id.search_edit_text && it.isShown }.setText("ann")
        app.await("anna suggested") { app.shown("Anna Berger") }
        app.views().filterIsInstance<CheckBox>().single { it.text == "Anna Berger" }.performClick()
        app.tap(R.id.done_button)
        // the followers' list lies below the share link: scrolled to its end, anna shows
        app.await("anna among the followers") {
            (app.views().lastOrNull { it.id == R.id.buddybeacon_followers && it.isShown } as? RecyclerView)?.run { scrollToPosition(adapter!!.itemCount - 1) }
            app.shown("Anna")
        }
        // The server holds exactly the one picked follower, id "1001".
        assertEquals(listOf("1001"), oa.buddyBeacon().fetchFollowersList().sync()!!.data!!.map { it.id })
    }
}
