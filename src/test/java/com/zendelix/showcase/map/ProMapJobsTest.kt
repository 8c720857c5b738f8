/*
 * Runs as a user who buys Pro through the server and checks two map features. First, a tour put on
 * My Map from its page is listed in My Map's module, and once that list is switched on the tour is
 * rendered on the map. Second, picking the Winter layer and then the Slopes overlay loads a style
 * URL that carries that overlay. The fragment, map and rendered-feature lookups are local
 * functions that query again on every call, so each wait sees the current fragment and map.
 */
package com.zendelix.showcase.map

import android.graphics.RectF
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.map.items.MapLayerBanner
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** B4 and B5 with Pro (bought in the test), in a JVM of its own: the user's data lives once per process. */
@RunWith(RobolectricTestRunner::class)
class ProMapJobsTest {
    private val server = StandInServer.start().also { it.reset() }

    @Test
    fun aProUsersMyMapShowsItsTourOnTheMapAndTheSlopesSwitchOn() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(OAX(application).communityX().user().login("bernd", "edelweiss").sync()!!.isSuccess)
        val app = AppRun()
        app.buyPro(server)
        // the tour page's "My Map" row puts the tour on My Map
        app.activity.onNewIntent(IntentFactory.createLinkIntent(app.activity, Uri.parse(server.url("/share/2001"))))
        // The wait needs both the title and the "My Map" row, since the tap that follows looks for
        // that text.
        app.await("tour page") { app.shown("Kargsee and Kargauer Hütte") && app.shown("My Map") }
        app.tap("My Map")
        val baskets = RepositoryManager.instance(application).baskets
        // Tapping only starts the change, so the test polls the baskets repository until the tour
        // is in the MY_MAP basket.
        app.await("the tour on My Map") { baskets.isContainedIn(BasketsRepository.BasketId.MY_MAP.localId, "2001") }

        app.bottomBar(R.id.menu_item_map)
        fun fragment() = app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        fun box() = fragment().childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        app.await("the map") { box().isMapReady }
        // m is read right after getMapAsync, so the callback has to have run already. Every caller
        // runs after the map was awaited as ready, and the !! fails otherwise.
        fun map() = (app.views(box().requireView()).first { it is MapView } as MapView).let { v -> var m: MapboxMap? = null; v.getMapAsync { m = it }; m!! }
        // Queries the features rendered across the whole view and collects their "id" property, so
        // the tour appears as "2001".
        fun rendered() = box().requireView().let { v -> map().queryRenderedFeatures(RectF(0f, 0f, v.width.toFloat(), v.height.toFloat())).map { it.getStringProperty("id") } }
        // B5: My Map lists the tour; switched on, its tour shows on the map
        fragment().requireView().findViewById<View>(R.id.button_additional_map_options).performClick()
        app.idle()
        // The My Map entry is found among all shown views by a tag that holds a MenuItem with the
        // map_my_map id.
        app.views().first { (it.tag as? MenuItem)?.itemId == R.id.map_my_map }.performClick()
        app.await("My Map's list") {
            // The snippet list sits among MyMapModuleFragment's child fragments. The wait ends
            // only when the list holds exactly the tour 2001 and nothing else.
            app.fragment(MyMapModuleFragment::class.java)?.let { app.fragment(SnippetListFragment::class.java, it.childFragmentManager.fragments) }?.snippets?.map { it.id } == listOf("2001")
        }
        app.tap(R.id.switch_active)
        // Switching the list on must set the shared map content flag right away; it is asserted
        // without waiting.
        assertTrue(MapContentLiveData.getInstance(application).isMyMapEnabled)
        app.back()
        box().requestController { it!!.moveCameraToBounds(BoundingBox(47.40, 10.95, 47.50, 11.13)) }
        // rendered() sees only features drawn inside the view, so the camera is framed on the
        // tour's area first.
        app.await("the tour on the map") { "2001" in rendered() }

        // B4: the Pro overlay switches on
        fragment().requireView().findViewById<View>(R.id.button_map_layer_selection).performClick()
        app.idle()
        // The layer banner is looked up by its class name as the fragment tag.
        val banner = app.module.childFragmentManager.findFragmentByTag(MapLayerBanner::class.java.name) as MapLayerBanner
        fun pick(title: String) {
            var item = app.views(banner.requireView()).first { (it as? TextView)?.text?.toString() == title }
            // Walks up from the matching TextView to the RecyclerView's direct child, the row that
            // takes the click.
            while ((item.parent as View) !is RecyclerView) item = item.parent as View
            item.performClick()
            app.idle()
        }
        pick("Winter")
        pick("Slopes")
        // The URL is compared exactly, so the style must be winter.json with only the SLOPES
        // overlay in its query.
        app.await("the slopes") { map().style?.uri == server.url("/map/style/winter.json") + "?overlays=SLOPES" }
    }
}
