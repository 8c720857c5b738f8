package com.zendelix.showcase.content.snippet

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertFalse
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
        var row: View = views(module.requireView()).last { it.isShown && it is TextView && it.text.toString() == text }
        while (!row.isClickable && row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent
        if (list is AdapterView<*>) list.performItemClick(row, list.getPositionForView(row), 0) else row.performClick()
        idle()
    }

    private fun AppRun.list() = (module as MapListModuleFragment).childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?

    private fun AppRun.titles() = (module as? MapListModuleFragment)?.let { list() }?.snippets.orEmpty().map { it.title }

    @Test
    fun aListOfSnippetsSwitchesToTheMap() {
        val app = AppRun()
        app.drawer(R.id.menu_item_recommended_lists)
        app.await("lists") { app.titles() == listOf("Lindtal highlights") }

        app.tap("Map", app.module.requireView())
        assertFalse(app.list()!!.requireView().isShown)
        app.tap("List", app.module.requireView())
        assertTrue(app.list()!!.requireView().isShown)
    }

    @Test
    fun aContentTypeOrACategoryOpensItsObjects() {
        val app = AppRun()
        app.drawer(R.id.menu_item_content_types)
        app.await("content types") { app.texts().containsAll(listOf("Tours", "Huts")) }
        app.pick("Huts")
        app.await("huts") { app.titles() == listOf("Kargauer Hütte") }

        app.back()
        app.drawer(R.id.menu_item_categories)
        app.await("categories") { app.shown("Points of interest") }
        app.pick("Points of interest")
        app.await("subcategories") { app.texts().containsAll(listOf("Lake", "Peak")) }
        app.pick("Peak")
        app.await("peaks") { app.titles() == listOf("Rotkarspitze") }
    }
}
