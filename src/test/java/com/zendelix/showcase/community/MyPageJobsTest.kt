package com.zendelix.showcase.community

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.content.closeKnowledgePage
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.EditBasketModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
/** G2: My Page of a logged-in user shows the profile and the latest own tour, synchronises it, offers Pro for a new list and logs out. */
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
        val err = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(err, true))
        try {
            app.bottomBar(R.id.menu_item_my_page)
            app.await("my page") { app.shown("Synchronise") }
            app.tap("Synchronise")
            app.await("server ${serverTitles()}") { serverTitles().any { "Kogel loop" in it } }
            app.await("profile and latest tour") { app.shown("Bernd Huber") && app.shown("Kogel loop") }
        } finally {
            System.setErr(stderr)
        }
        // the latest tour is the newer of the latest tour and track: without a track there is no time to parse
        assertFalse(err.toString(), "Unparseable date" in err.toString())

        // New list is behind the Pro check, as in the list create menu
        app.tap("New list")
        app.await("Pro page") { app.fragment(KnowledgePageFragment::class.java)?.view?.let { app.texts(it).containsAll(listOf("Make your own lists", "Get Pro")) } == true }
        assertNull(app.fragment(EditBasketModuleFragment::class.java))
        app.closeKnowledgePage()

        app.tap("Log out")
        val dialog = app.fragment(AlertDialogFragment::class.java)!!.dialog!!.window!!.decorView
        app.views(dialog).first { (it as? TextView)?.text?.toString() == "Yes" }.performClick()
        app.await("logged out") { app.module.requireView().findViewById<View>(R.id.layout_logged_out).isShown }
    }
}
