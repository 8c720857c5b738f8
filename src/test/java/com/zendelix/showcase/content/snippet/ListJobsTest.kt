package com.zendelix.showcase.content.snippet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.zendelix.mountnpass.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListJobsTest {

    private val server = StandInServer.start()
    private lateinit var activity: MainActivity

    @Before
    fun reset() {
        server.reset()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        activity = launch()
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what in ${activity.currentModule}; shown: ${texts(activity.window.decorView)}")
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun texts(root: View) = views(root).filter { it.isShown && it is TextView && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }

    private fun tap(text: String) {
        var v: View = views(activity.currentModule!!.requireView()).last { it.isShown && it is TextView && it.text.toString() == text }
        while (!v.isClickable && v.parent is View && v.parent !is AdapterView<*>) v = v.parent as View
        val list = v.parent
        if (list is AdapterView<*>) list.performItemClick(v, list.getPositionForView(v), 0) else v.performClick()
        idle()
    }

    private fun drawer(id: Int) {
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun list() = (activity.currentModule as MapListModuleFragment).childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?

    private fun titles() = list()?.snippets.orEmpty().map { it.title }

    @Test
    fun aListOfSnippetsSwitchesToTheMap() {
        drawer(R.id.menu_item_recommended_lists)
        await("lists") { titles() == listOf("Lindtal highlights") }

        tap("Map")
        assertTrue(!list()!!.requireView().isShown)
        tap("List")
        assertTrue(list()!!.requireView().isShown)
    }

    @Test
    fun aContentTypeOrACategoryOpensItsObjects() {
        drawer(R.id.menu_item_content_types)
        await("content types") { texts(activity.window.decorView).containsAll(listOf("Tours", "Huts")) }
        tap("Huts")
        await("huts") { activity.currentModule is MapListModuleFragment && titles() == listOf("Kargauer Hütte") }

        activity.onBackPressed()
        idle()
        drawer(R.id.menu_item_categories)
        await("categories") { texts(activity.window.decorView).contains("Points of interest") }
        tap("Points of interest")
        await("subcategories") { texts(activity.window.decorView).containsAll(listOf("Lake", "Peak")) }
        tap("Peak")
        await("peaks") { activity.currentModule is MapListModuleFragment && titles() == listOf("Rotkarspitze") }
    }
}
