/*
 * Adds a hut to My Map from its shared page as a logged-in Pro member, then opens My Map from the
 * map's additional options. The hut is removed twice through the long-press delete action. The
 * first removal is undone from the snackbar, and the list must hold the hut again. The second
 * removal is left to time out, and afterwards the repository's My Map basket must no longer
 * contain the hut.
 */
package com.zendelix.showcase.content.snippet

import android.net.Uri
import android.view.MenuItem
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.map.MyMapModuleFragment
import com.zendelix.standin.StandInServer
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyMapJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun aLongPressRemovesFromMyMapWithUndo() {
        // The log-in goes through the SDK before AppRun is built, so the app starts with the user
        // logged in.
        OAX(RuntimeEnvironment.getApplication()).communityX().user().login("bernd", "edelweiss").sync()
        val app = AppRun()
        app.buyPro(server)
        app.activity.onNewIntent(IntentFactory.createLinkIntent(app.activity, Uri.parse(server.url("/share/2006"))))
        app.await("hut page") { app.shown("Kargauer Hütte") && app.shown("My Map") }
        app.tap("My Map")
        app.await("added") { ShadowToast.getTextOfLatestToast() == "Added to My Map" }
        app.bottomBar(R.id.menu_item_map)
        app.await("map options") { app.views().any { it.id == R.id.button_additional_map_options && it.isShown } }
        app.tap(R.id.button_additional_map_options)
        // Each option view keeps its MenuItem in its tag, and the My Map entry is found by that
        // item's id.
        app.views().first { (it.tag as? MenuItem)?.itemId == R.id.map_my_map }.performClick()
        app.idle()
        app.await("my map") { app.shown("Kargauer Hütte") }
        val list = app.fragment(MyMapModuleFragment::class.java)!!.childFragmentManager.fragments.single() as SnippetListFragment
        fun remove() {
            assertTrue(app.find("Kargauer Hütte", list.requireView()).performLongClick())
            app.idle()
            app.tap(R.id.item_delete)
            // Both conditions must hold: the snackbar text is shown and the list has already
            // dropped the row.
            app.await("removed") { app.shown("1 entry removed") && list.snippets.isEmpty() }
        }
        remove()
        app.tap("Undo")
        app.await("undone") { list.snippets.map { it.title } == listOf("Kargauer Hütte") }
        remove()
        // without undo the removal is saved when the snackbar times out: the hut leaves the My Map basket
        app.tick = Duration.ofSeconds(1)
        // The check reads the repository, not the screen, because the list already looked empty
        // right after the removal.
        app.await("saved") { !RepositoryManager.instance(app.activity).baskets.isContainedIn(BasketsRepository.BasketId.MY_MAP.localId, "2006") }
    }
}
