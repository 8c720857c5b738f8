package com.zendelix.showcase.search

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.lifecycle.ViewModelProvider
import android.view.View
import android.widget.EditText
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.viewmodel.SuggestViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    private fun AppRun.openSearch(): MapSearchFragment {
        bottomBar(R.id.menu_item_search)
        return module as MapSearchFragment
    }

    private fun MapSearchFragment.suggestions() = childFragmentManager.findFragmentByTag("suggest_fragment")!!.requireView()

    private fun MapSearchFragment.field() = childFragmentManager.findFragmentByTag("search_fragment")!!.requireView().findViewById<EditText>(R.id.search_edit_text)

    private fun MapSearchFragment.list() = childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?

    private fun MapSearchFragment.found(vararg titles: String) = list()?.snippets.orEmpty().map { it.title }.sorted() == titles.sorted()

    private val karg = arrayOf("Kargsee and Kargauer Hütte", "Kargsee", "Griesjoch", "Kargauer Hütte")

    @Test
    fun typeAheadSuggestsObjectsKeepsRecentSearchesAndListensToVoice() {
        val app = AppRun()
        // the start logs out a user without stored log-in, which clears the recent searches
        app.awaitStartLogout()
        val search = app.openSearch()
        val field = search.field()
        field.requestFocus()
        app.idle()
        assertTrue(search.suggestions().isShown)

        // blank text asks for nothing
        field.setText("   ")
        app.idle()
        assertFalse(app.texts(search.suggestions()).any { it.startsWith("Search for") })

        field.setText("Karg")
        app.await("suggestions") { app.texts(search.suggestions()).containsAll(listOf("Search for \u201cKarg\u201d", "Kargsee", "Kargauer Hütte")) }
        // a suggested object is searched around its place
        app.tap("Kargauer Hütte", search.suggestions())
        app.await("hut") { !search.suggestions().isShown && search.list()?.snippets.orEmpty().any { it.title == "Kargauer Hütte" } }

        // it comes back as a recent search below the type-ahead of a new text
        field.requestFocus()
        field.setText("Rot")
        val suggested = ViewModelProvider(search.childFragmentManager.findFragmentByTag("suggest_fragment")!!)[SuggestViewModel::class.java].getSuggestionsLiveData()
        app.await("recent") { suggested.value?.suggestions.orEmpty().map { it.title }.containsAll(listOf("Rot", "Rotkarspitze", "Kargauer Hütte")) }

        // voice input: the recognizer's text is searched
        // (the toolbar's microphone shows only while no list filter keeps its progress bar on)
        (search.childFragmentManager.findFragmentByTag("search_fragment") as SearchFragment).onVoiceInputRequested()
        val voice = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.action)
        shadowOf(app.activity).receiveResult(voice.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Karg")))
        app.await("results") { search.found(*karg) }
    }

    @Test
    fun theAssistantsSearchStartsTheAppOnItsResults() {
        val app = AppRun(Intent(MainActivity.SEARCH_ACTION).putExtra("query", "Karg"))
        app.await("results") { (app.module as? MapSearchFragment)?.takeIf { it.isAdded }?.found(*karg) == true }
    }

    @Test
    fun theAssistantSearchNarrowsByTypeAndSwitchesToTheMap() {
        val app = AppRun()
        app.awaitStartLogout()
        app.openSearch()
        // the Assistant's search intent searches the map module (a module of its own, opened posted)
        app.activity.onNewIntent(Intent(MainActivity.SEARCH_ACTION).putExtra("query", "Karg"))
        app.await("results") { (app.module as? MapSearchFragment)?.takeIf { it.isAdded }?.found(*karg) == true }
        val search = app.module as MapSearchFragment

        // a type of the filter panel narrows the search (the server filters); the panel lies below the search field
        assertEquals(emptyList<View>(), app.over(app.find("hut", search.requireView())))
        app.tap("hut", search.requireView())
        app.await("huts") { search.found("Kargauer Hütte") }

        // list / map switch
        app.tap("Map", search.requireView())
        assertFalse(search.list()!!.requireView().isShown)
        app.tap("List", search.requireView())
        assertTrue(search.list()!!.requireView().isShown)
        // no empty suggestion container lies over the results
        assertEquals(emptyList<View>(), app.over(search.list()!!.recyclerView.getChildAt(0)))
    }
}
