/*
 * Drives the app's list screens. These are the recommended lists with their map/list toggle and
 * item pages, content types and categories that open filtered object lists, and bookmarking from a
 * long-press into a new list after a log-in in the middle of the flow. The helpers read what is
 * shown through the fragment tree. titles() comes from the map list module's "ooi_list_fragment",
 * and items() from a detail page's detail_page_items fragment. pick() turns visible text into an
 * item click on the AdapterView that holds it. openHuts() and bookmark() chain these so that the
 * bookmark test starts from a shown huts list.
 */
package com.zendelix.showcase.content.snippet

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.SyncUtils
import android.widget.EditText
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.content.verbose.VerboseContent
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    /** A tap on a row of a picker's list view goes through the list's item click. */
    private fun AppRun.pick(text: String) {
        // Takes the last visible TextView with exactly this text, so if the text appears more than
        // once, the one latest in the view tree is used.
        var row: View = views(module.requireView()).last { it.isShown && it is TextView && it.text.toString() == text }
        // Climbs to the first clickable ancestor but stops at a direct child of an AdapterView.
        // That child is the row whose position getPositionForView can report.
        while (!row.isClickable && row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent
        // performItemClick hands the row and its position to the list's item click listener, with
        // 0 as the id. A row outside any AdapterView gets a plain click instead.
        if (list is AdapterView<*>) list.performItemClick(row, list.getPositionForView(row), 0) else row.performClick()
        idle()
    }

    /**
     * The cast throws if the current module is not a MapListModuleFragment. The result is null
     * while the child list is not attached.
     */
    private fun AppRun.list() = (module as MapListModuleFragment).childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?

    private fun AppRun.titles() = (module as? MapListModuleFragment)?.let { list() }?.snippets.orEmpty().map { it.title }

    @Test
    fun aListOfSnippetsSwitchesToTheMap() {
        val app = AppRun()
        app.drawer(R.id.menu_item_recommended_lists)
        // The seed yields exactly one recommended list, and the wait holds until it is the only
        // title.
        app.await("lists") { app.titles() == listOf("Lindtal highlights") }

        app.tap("Map", app.module.requireView())
        // The Map tab hides the list fragment's view without removing the fragment, so list()
        // stays non-null here.
        assertFalse(app.list()!!.requireView().isShown)
        app.tap("List", app.module.requireView())
        assertTrue(app.list()!!.requireView().isShown)
    }

    /** The titles of the items a list's page shows. */
    private fun AppRun.items() = (module as? DetailPageFragment)?.childFragmentManager?.findFragmentById(R.id.detail_page_items)
        ?.let { it as SnippetListFragment }?.snippets.orEmpty().map { it.title }

    @Test
    fun aListsPageListsItsItems() {
        val app = AppRun()
        app.drawer(R.id.menu_item_recommended_lists)
        app.await("lists") { app.titles() == listOf("Lindtal highlights") }
        app.tap("Lindtal highlights")
        // The list comparison is ordered, so the items must also appear in this order.
        app.await("its items") { app.items() == listOf("Kargsee and Kargauer Hütte", "Rotkar via Feldalm", "Kargsee") }
        app.tap("Rotkar via Feldalm", app.module.requireView().findViewById(R.id.detail_page_items))
        // Tapping inside detail_page_items picks the row there rather than any other view showing
        // the same title. The page that opens must be that object's page.
        app.await("an item's page") { (app.module as? DetailPageFragment)?.ooi?.id == "2002" }
    }

    @Test
    fun aContentTypeOrACategoryOpensItsObjects() {
        val app = AppRun()
        app.drawer(R.id.menu_item_content_types)
        app.await("content types") { app.texts().containsAll(listOf("Tours", "Huts")) }
        app.pick("Huts")
        app.await("huts") { app.titles() == listOf("Kargauer Hütte") }

        // Leaving the huts list lets the drawer open the categories from a known screen.
        app.back()
        app.drawer(R.id.menu_item_categories)
        app.await("categories") { app.shown("Points of interest") }
        app.pick("Points of interest")
        app.await("subcategories") { app.texts().containsAll(listOf("Lake", "Peak")) }
        app.pick("Peak")
        app.await("peaks") { app.titles() == listOf("Rotkarspitze") }
    }

    private fun AppRun.openHuts() {
        drawer(R.id.menu_item_content_types)
        await("content types") { shown("Huts") }
        pick("Huts")
        await("huts") { titles() == listOf("Kargauer Hütte") }
        // Switches to the List tab so that the rows can be found and long-pressed.
        tap("List", module.requireView())
        await("list") { shown("Kargauer Hütte") }
    }

    /** A long-press selects the row; the action mode's Bookmark item acts on the selection. */
    private fun AppRun.bookmark(title: String) {
        // The title is searched only inside the list's own view, so the same text shown elsewhere
        // is not long-pressed.
        assertTrue(find(title, list()!!.requireView()).performLongClick())
        idle()
        tap(R.id.item_bookmark)
    }

    @Test
    fun aLongPressBookmarksIntoANewListAfterTheLogIn() {
        val app = AppRun()
        app.awaitStartLogout()
        app.openHuts()
        // nobody is logged in: the log-in comes first, then the bookmark dialog
        app.bookmark("Kargauer Hütte")
        app.await("log-in") { app.fragment(LoginFragment::class.java) != null }
        val login = app.fragment(LoginFragment::class.java)!!.dialog!!.window!!.decorView
        login.findViewById<View>(R.id.button_login_with_email).performClick()
        app.idle()
        login.findViewById<EditText>(R.id.login_username).setText("bernd")
        login.findViewById<EditText>(R.id.login_password).setText("edelweiss")
        login.findViewById<View>(R.id.button_login).performClick()
        // After the log-in, the bookmark dialog appears without another tap, and the wait checks
        // for it.
        app.await("bookmark dialog") { app.fragment(VerboseContent::class.java) != null }

        val dialog = app.fragment(VerboseContent::class.java)!!.requireView()
        // the new list's title field has room in the dialog
        assertTrue(dialog.findViewById<EditText>(R.id.bookmark_new_list_title).width > 0)
        dialog.findViewById<EditText>(R.id.bookmark_new_list_title).setText("Summer huts")
        dialog.findViewById<View>(R.id.bookmark_new_list_button).performClick()
        app.await("bookmarked") { app.shown("Added to Summer huts") }
        assertNull(app.fragment(VerboseContent::class.java))

        // the new list, not synced yet, opens from My Page with its item
        app.bottomBar(R.id.menu_item_my_page)
        app.await("my lists") { app.shown("Summer huts") }
        app.tap("Summer huts")
        app.await("the list's page") { app.items() == listOf("Kargauer Hütte") }
        // The list still has a local id, which confirms it has not been synced yet.
        assertTrue(SyncUtils.isLocalId((app.module as DetailPageFragment).ooi!!.id))
    }
}
