package com.zendelix.showcase.search

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.mountnpass.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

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
        throw AssertionError("timed out waiting for $what; shown: ${texts(activity.window.decorView)}")
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun texts(root: View) = views(root).filter { it.isShown && it is TextView && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }

    private fun tap(root: View, text: String) {
        var v: View = views(root).last { it.isShown && it is TextView && it.text.toString() == text }
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
        idle()
    }

    private fun openSearch(): MapSearchFragment {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_search
        idle()
        return activity.currentModule as MapSearchFragment
    }

    private fun MapSearchFragment.suggestions() = childFragmentManager.findFragmentByTag("suggest_fragment")!!.requireView()

    private fun MapSearchFragment.field() = childFragmentManager.findFragmentByTag("search_fragment")!!.requireView().findViewById<EditText>(R.id.search_edit_text)

    private fun MapSearchFragment.list() = childFragmentManager.findFragmentByTag("ooi_list_fragment")

    private fun results(search: MapSearchFragment) = (search.list() as SnippetListFragment?)?.snippets.orEmpty().map { it.title }

    private fun found(search: MapSearchFragment, vararg titles: String) = results(search).sorted() == titles.sorted()

    @Test
    fun typeAheadSuggestsObjectsAndPlaces() {
        val search = openSearch()
        val field = search.field()
        field.requestFocus()
        idle()
        assertTrue(search.suggestions().isShown)

        // blank text asks for nothing
        field.setText("   ")
        idle()
        assertFalse(texts(search.suggestions()).any { it.startsWith("Search for") })

        field.setText("Karg")
        await("suggestions") { texts(search.suggestions()).containsAll(listOf("Search for \u201cKarg\u201d", "Kargsee", "Kargauer Hütte")) }

        // a text search: the results come as a list
        tap(search.suggestions(), "Search for \u201cKarg\u201d")
        await("results") { found(search, "Kargsee and Kargauer Hütte", "Kargsee", "Griesjoch", "Kargauer Hütte") }
    }

    @Test
    fun theResultsNarrowByTypeSwitchToTheMapAndTheAssistantSearches() {
        openSearch()
        // the Assistant's search intent searches the map module
        activity.onNewIntent(Intent(MainActivity.SEARCH_ACTION).putExtra("query", "Karg"))
        idle()
        val search = activity.currentModule as MapSearchFragment
        await("results") { found(search, "Kargsee and Kargauer Hütte", "Kargsee", "Griesjoch", "Kargauer Hütte") }

        // a type of the filter panel narrows the search (the server filters)
        tap(search.requireView(), "hut")
        await("huts") { found(search, "Kargauer Hütte") }

        // list / map switch
        tap(search.requireView(), "Map")
        assertFalse(search.list()!!.requireView().isShown)
        tap(search.requireView(), "List")
        assertTrue(search.list()!!.requireView().isShown)
    }
}
