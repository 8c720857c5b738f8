package com.zendelix.showcase.community

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
/** G2: My Page of a logged-in user shows the profile and the latest own tour, synchronises it and logs out. */
class MyPageJobsTest {

    private val server = StandInServer.start()

    private fun serverTitles(): List<String> =
        server.state("sync.collections.1002") { LinkedHashMap<String, Map<String, Any>>() }["tours"]
            .orEmpty().values.map { it.toString() }

    @Test
    fun showsProfileAndLatestTourSynchronisesAndLogsOut() {
        server.reset()
        val application = RuntimeEnvironment.getApplication()
        assertTrue(OAX(application).communityX().user().login("bernd", "edelweiss").sync()!!.isSuccess)
        val manager = RepositoryManager.instance(application)
        manager.tours.create(manager.tours.newItem(Bundle().apply { putString("title", "Kogel loop") })).sync()!!

        val app = AppRun()
        app.bottomBar(R.id.menu_item_my_page)
        app.await("my page") { app.shown("Synchronise") }
        app.tap("Synchronise")
        app.await("server ${serverTitles()}") { serverTitles().any { "Kogel loop" in it } }
        app.await("profile and latest tour") { app.shown("Bernd Huber") && app.shown("Kogel loop") }

        app.tap("Log out")
        val dialog = app.fragment(AlertDialogFragment::class.java)!!.dialog!!.window!!.decorView
        app.views(dialog).first { (it as? TextView)?.text?.toString() == "Yes" }.performClick()
        app.await("logged out") { app.module.requireView().findViewById<View>(R.id.layout_logged_out).isShown }
    }
}
