package com.zendelix.showcase.content

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.ShareDialogFragment
import com.zendelix.showcase.billing.ProductIdentifier
import com.zendelix.showcase.community.ProLandingSliderDialogFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.Flight3DModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** D1, D2 and D7 of a logged-in user who buys Pro and then Pro+ in the test (a JVM of its own: the log-in and the view models' application live once per process). */
@RunWith(RobolectricTestRunner::class)
class ContentProJobsTest {

    private val server = StandInServer.start()

    @Test
    fun proKeepsATourOnMyMapProPlusFliesItIn3dAndTheLatestTourIsShared() {
        server.reset()
        val application = RuntimeEnvironment.getApplication()
        assertTrue(OAX(application).communityX().user().login("bernd", "edelweiss").sync()!!.isSuccess)
        val manager = RepositoryManager.instance(application)
        val own = manager.tours.create(manager.tours.newItem(Bundle().apply { putString("title", "Kogel loop") })).sync()!!
        val app = AppRun()

        // D7: a facility's page opens its document: the PDF from the stand-in goes to a PDF viewer
        val viewer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.pdf"; name = "Viewer" } }
        val file = File(app.activity.cacheDir, "documents/Document.pdf")
        val pdf = FileProvider.getUriForFile(app.activity, "com.zendelix.mountnpass.files", file)
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, pdf), viewer)
        app.open(server, "2018")
        app.await("facility page") { app.shown("Kargsee footbridge") && app.shown("Document") }
        app.tap("Document")
        app.await("PDF viewer") { shadowOf(app.activity).nextStartedActivity?.data == pdf }
        val text = file.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF") && "(Footbridge inspection sheet) Tj" in text)

        app.buyPro(server)

        // D1: another's list is followed and unfollowed from its page (the button offers the one that applies)
        app.open(server, "2016")
        app.await("list page") { app.shown("Anna's favourites") && app.shown("Follow") }
        app.tap("Follow")
        fun followedAtServer() = server.state("sync.collections.1002") { LinkedHashMap<String, Map<String, Any>>() }["starredBaskets"].orEmpty().containsKey("2016")
        app.await("followed") { app.shown("Unfollow") && followedAtServer() && !manager.getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        app.tap("Unfollow")
        fun unfollowed() = app.shown("Follow") && !manager.starredBaskets.hasId("2016") && !followedAtServer() && !manager.getSyncStatus(SyncAuthority.COMMUNITY).isRunning
        app.await("unfollowed", ::unfollowed)
        // an unfollow while the follow's sync still runs holds (the sync's upload brought the list back)
        repeat(2) {
            app.tap("Follow")
            app.await("follow shown") { app.shown("Unfollow") }
            app.tap("Unfollow")
            app.await("unfollowed at once", ::unfollowed)
        }

        // D1: with Pro the "My Map" row puts the tour on My Map and takes it off again
        app.open(server, "2001")
        app.await("tour page") { app.shown("Kargsee and Kargauer Hütte") && app.shown("My Map") }
        fun onMyMap() = manager.baskets.isContainedIn(BasketsRepository.BasketId.MY_MAP.localId, "2001")
        app.tap("My Map")
        app.await("added to My Map") { ShadowToast.getTextOfLatestToast() == "Added to My Map" && onMyMap() && !manager.getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        app.tap("My Map")
        app.await("removed from My Map") { ShadowToast.getTextOfLatestToast() == "Removed from My Map" && !onMyMap() }

        // D7 + D2: Pro is not Pro+: the 3D flight's knowledge page offers the upgrade, which opens the Pro+ offer
        app.toolbarAction(R.id.ooi_menu_start_3D_flight)
        app.await("knowledge page") { app.fragment(KnowledgePageFragment::class.java)?.view?.let { app.texts(it).contains("Upgrade to Pro+") } == true }
        app.tap("Upgrade to Pro+", app.fragment(KnowledgePageFragment::class.java)!!.requireView())
        app.await("Pro offer") { app.fragment(ProLandingSliderDialogFragment::class.java) != null }
        app.fragment(ProLandingSliderDialogFragment::class.java)!!.dialog!!.onBackPressed()
        app.closeKnowledgePage()
        app.await("tour page again") { app.fragment(KnowledgePageFragment::class.java) == null && app.module is DetailPageFragment }
        // with Pro+ the flight opens the portal's 3D flight of the tour
        app.buyPro(server, ProductIdentifier.SUBSCRIPTION_PRO_PLUS)
        app.toolbarAction(R.id.ooi_menu_start_3D_flight)
        app.await("3D flight") {
            (app.module as? Flight3DModuleFragment)?.let { app.views(it.requireView()).filterIsInstance<WebView>().firstOrNull() }
                ?.let { shadowOf(it).lastLoadedUrl?.contains("flight3d/2001") } == true
        }

        // D7: My Page's latest own tour hands its share link from the stand-in to the share sheet
        app.bottomBar(R.id.menu_item_my_page)
        app.await("my page") { app.shown("Synchronise") }
        app.tap("Synchronise")
        app.await("latest tour synced") { app.shown("Kogel loop") && manager.mapLocalIdsToBackendIdsOrFail(listOf(own.id)) != null }
        app.tap(R.id.latest_tour_first_button)
        val share = { app.fragment(ShareDialogFragment::class.java)?.view }
        app.await("share link") { share()?.findViewById<TextView>(R.id.share_link)?.text?.startsWith(server.url("/share/")) == true }
        // the dialog has room for the title and link on whole lines
        assertTrue(share()!!.width >= 280 * app.activity.resources.displayMetrics.density)
        share()!!.findViewById<android.view.View>(R.id.share_button).performClick()
        val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Kogel loop\n" + server.url("/share/")))
    }
}
