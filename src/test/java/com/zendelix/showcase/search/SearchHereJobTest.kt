/*
 * Drives the app under Robolectric against a StandInServer to check two map behaviours. Moving the
 * camera onto a region makes the app offer that region as a suggestion, and tapping it sets the
 * MapViewModel's contextual snippet. After an "Around here" search, moving the camera enables
 * "Search here", which reruns the search for the visible area only. Each test starts a fresh
 * AppRun and waits for "Around here" before touching the map. It reaches the map through the
 * MapFragment's child MapBoxFragment, tagged "map_box_fragment".
 */
package com.zendelix.showcase.search

import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.standin.StandInServer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.viewmodel.MapViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchHereJobTest {

    /**
     * Started once per test instance; reset below runs before every test method.
     */
    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun theMapSuggestsTheRegionItShows() {
        val app = AppRun()
        app.bottomBar(R.id.menu_item_map)
        app.await("Around here") { app.shown("Around here") }
        // The map sits in the activity's own map container, not in app.module, so it is looked up
        // there.
        val map = app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        (map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment)
            .requestController { it!!.moveCameraToBounds(BoundingBox(47.40, 11.00, 47.50, 11.13)) }
        // Waits for the suggestion to be clickable as well as shown, so the tap below lands on a
        // live view.
        app.await("region suggestion") { app.shown("Lindtal") && app.find("Lindtal").isClickable }
        // the tapped suggestion becomes the map's contextual snippet (no map card shows it yet)
        app.tap("Lindtal")
        // ViewModelProvider on the activity returns the same activity-scoped MapViewModel the map
        // uses.
        assertEquals("2100", ViewModelProvider(app.activity)[MapViewModel::class.java].contextualSnippet?.id)
    }

    @Test
    fun theMovedMapIsSearchedAgainHere() {
        val app = AppRun()
        app.bottomBar(R.id.menu_item_map)
        app.await("Around here") { app.shown("Around here") }
        // B2's "Around here" searches the whole map; the list's map is then moved onto the Griesjoch alone
        app.tap("Around here")
        app.await("search") { app.module is MapSearchFragment }
        val search = app.module as MapSearchFragment
        // Sorted so the comparison ignores list order; a missing list gives an empty list.
        fun titles() = (search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?)?.snippets.orEmpty().map { it.title }.sorted()
        // More than three results means the whole-map search has finished before the camera moves.
        app.await("results") { titles().size > 3 }
        val map = app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        val box = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        // A small box; the test expects Griesjoch to be the only result inside it.
        box.requestController { it!!.moveCameraToBounds(BoundingBox(47.410, 11.112, 47.418, 11.124)) }
        // Lets the camera move's callbacks run before the button is looked up.
        app.idle()
        val here = app.find("Search here", search.requireView())
        // a moved map offers "Search here" (MAP_SCALE sets a pending search)
        app.await("Search here") { here.isClickable }
        here.performClick()
        // An exact match shows the results were replaced, not added to.
        app.await("results here") { titles() == listOf("Griesjoch") }
    }
}
