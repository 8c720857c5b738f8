package com.zendelix.showcase.community

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.MyPageModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
/** G2: on My Page of a logged-in user, Synchronise sends the own tour to the server. */
class MyPageJobsTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: () -> String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: ${what()}")
    }

    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).filter { getChildAt(it).visibility == View.VISIBLE }.flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

    private fun serverTitles(): List<String> =
        server.state("sync.collections.1002") { LinkedHashMap<String, Map<String, Any>>() }["tours"]
            .orEmpty().values.map { it.toString() }

    @Test
    fun showsProfileAndLatestTourAndSynchronises() {
        server.reset()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        assertTrue(OAX(application).communityX().user().login("bernd", "edelweiss").sync()!!.isSuccess)
        val manager = RepositoryManager.instance(application)
        manager.tours.create(manager.tours.newItem(Bundle().apply { putString("title", "Kogel loop") })).sync()!!

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_my_page
        idle()
        val myPage = activity.currentModule as MyPageModuleFragment
        val texts = { myPage.requireView().texts() }
        await({ "my page ${texts()}" }) { "Synchronise" in texts() }

        myPage.requireView().findViewById<View>(R.id.button_synchronize).performClick()
        await({ "server ${serverTitles()}" }) { serverTitles().any { "Kogel loop" in it } }
    }
}
