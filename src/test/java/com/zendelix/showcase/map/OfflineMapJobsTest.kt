/*
 * Drives the app end to end against the server. After logging in, it turns on offline mode on the
 * map, frames an area, requests that area's download and then runs the started SaveOfflineService
 * by hand. It checks the result broadcast, the stored maps and the offline list. Next it opens a
 * tour's page through a share link and presses the download item three times: without Pro this
 * shows a knowledge page, after buying Pro it starts the service with the tour's id, and once the
 * tour is downloaded it removes it. Each step awaits the app's state before the next one acts.
 */
package com.zendelix.showcase.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.VerboseDialogFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.offline.OfflineDownloadRequest
import com.zendelix.showcase.offline.OfflineSettings
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B6 (a map area; an object, with Pro) in a JVM of its own: the offline maps data lives once per process, as in the app. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapJobsTest {
    /**
     * The server is reset as the test instance is built, before the login below uses it.
     */
    private val server = StandInServer.start().also { it.reset() }

    @Test
    fun aMapAreaAndAnObjectAreSavedForOfflineUse() {
        val application = RuntimeEnvironment.getApplication()
        // sync() blocks until the login returns, and the test stops here unless it succeeded.
        assertTrue(OAX(application).communityX().user().login("bernd", "edelweiss").sync()!!.isSuccess)
        val app = AppRun()
        app.bottomBar(R.id.menu_item_map)
        val fragment = app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        // The offline button and the camera move below act on the map, so the test first waits
        // until the map box fragment reports the map ready.
        app.await("the map") { (fragment.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment).isMapReady }
        fragment.requireView().findViewById<View>(R.id.button_offline_mode).performClick()
        assertTrue(OfflineSettings.offlineModeEnabled(app.activity))
        // This bounding box frames the area whose download is requested next, and its saved map is
        // then looked up by title.
        fragment.withMapBoxFragment { c -> c!!.moveCameraToBounds(BoundingBox(47.40, 10.95, 47.45, 11.02)) }
        app.activity.navigateTo(OfflineDownloadRequest.create(), null)
        app.idle()
        (app.module.requireView() as ViewGroup).getChildAt(0).performClick()
        app.idle()
        // Robolectric queues the intents of started services without running them. This call takes
        // the intent sent by the download screen and fails if none was queued.
        val intent = shadowOf(app.activity.application).nextStartedService!!
        val outcomes = mutableListOf<String>()
        // The receiver is registered before the service runs, so neither the success nor the
        // failure broadcast is missed. Each received action is appended in order.
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, i: Intent) { outcomes.add(i.action!!) }
        }, IntentFilter().apply { addAction(SaveOfflineService.DOWNLOAD_SUCCESS); addAction(SaveOfflineService.DOWNLOAD_FAIL) })
        // Creates the service and calls onStartCommand with no flags and start id 1, the way the
        // first start would.
        Robolectric.buildService(SaveOfflineService::class.java, intent).create().startCommand(0, 1)
        app.await("the download") { outcomes.isNotEmpty() }
        // Exactly one broadcast, the success one, must arrive. A failure, or a second broadcast,
        // changes the list.
        assertEquals(listOf(SaveOfflineService.DOWNLOAD_SUCCESS), outcomes)
        val saved = RepositoryManager.instance(app.activity).offlineMaps.loadOfflineMaps().sync()!!
        assertEquals(listOf("offline content"), saved.map { it.title })
        // the offline maps list shows the saved area
        app.activity.onNewIntent(IntentFactory.createSaveOfflineIntent(app.activity))
        app.await("the offline maps list") { app.shown("offline content") }

        // an object's download from its page
        fun download() {
            app.module.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_download, 0)
            app.idle()
        }
        // The share link for tour 2001 is resolved on the server, and the test waits until the
        // tour's title is shown.
        app.activity.onNewIntent(IntentFactory.createLinkIntent(app.activity, Uri.parse(server.url("/share/2001"))))
        app.await("tour page") { app.shown("Kargsee and Kargauer Hütte") }
        // without Pro the download shows the offline knowledge page instead
        download()
        assertEquals(AppNavigationUtils.KnowledgePageName.SAVE_OFFLINE.value, app.fragment(KnowledgePageFragment::class.java)!!.config.name)
        // nextStartedService removes the intent it returns. A null here therefore shows that no
        // download service started, and the intent read after buying Pro can only come from the
        // second download().
        assertNull(shadowOf(application).nextStartedService)
        app.fragment(VerboseDialogFragment::class.java)!!.dismiss()
        app.buyPro(server)
        download()
        // After buying Pro, the same menu action starts the service, and the tour's id travels in
        // the "ooi_id" extra.
        val tourIntent = shadowOf(application).nextStartedService!!
        assertEquals("2001", tourIntent.getStringExtra("ooi_id"))
        Robolectric.buildService(SaveOfflineService::class.java, tourIntent).create().startCommand(0, 1)
        app.await("the tour stored offline") { OfflineMapsLiveData.isOoiDownloaded(app.activity, "2001") }
        // downloaded, the same item offers the removal
        download()
        val page = app.module as DetailPageFragment
        // Calling onClick with BUTTON_POSITIVE acts as a tap on the confirm button of the
        // REQUEST_DOWNLOAD dialog, which the third download() shows for the tour that is already
        // downloaded.
        page.onClick(page.childFragmentManager.findFragmentByTag("REQUEST_DOWNLOAD") as AlertDialogFragment, DialogInterface.BUTTON_POSITIVE)
        app.await("the tour removed") { !OfflineMapsLiveData.isOoiDownloaded(app.activity, "2001") }
    }
}
