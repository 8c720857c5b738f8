package com.zendelix.showcase.tourplanner

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AppRun
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.modules.SuggestPickerModuleFragment
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/** E3 from the start: a tour of three points planned on the loaded map, routed by the server, reversed, saved and synced. */
@RunWith(RobolectricTestRunner::class)
class TourPlannerJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun planOnTheMapReverseAndSave() {
        // bernd is logged in when the app starts (the planner asks for a log-in before the third point)
        val oa = OAX(RuntimeEnvironment.getApplication())
        assertTrue(CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()!!.isSuccess)
        val app = AppRun().apply { tick = Duration.ofMillis(25) }
        app.await("logged in") { UserRepositoryLiveData.getInstance(app.activity.application).value != null }
        val p = Planner(app)
        fun legs() = p.legs()
        // the segment list's empty start row opens the search, biased to the map's centre while there is no point
        app.await("list") { app.shown("Tap the map to set the start") }
        app.tap("Tap the map to set the start")
        app.await("search") { app.fragment(SuggestPickerModuleFragment::class.java)?.view != null }
        val query = BundleUtils.getSuggestQuery(app.fragment(SuggestPickerModuleFragment::class.java)!!.requireArguments(), "suggest_query")!!
        var center: ApiLocation? = null
        p.mapBox.requestController { center = it!!.center }
        assertEquals(center!!.latitude, query.latitude!!, 1e-9)
        // on a fresh install the map starts on the app's region, so a place there is found
        val picker = app.fragment(SuggestPickerModuleFragment::class.java)!!.requireView()
        // the picker lies over the way-point sheet it was opened from
        assertEquals(emptyList<View>(), app.over(picker.findViewById(R.id.search_edit_text)))
        picker.findViewById<EditText>(R.id.search_edit_text).setText("Karg")
        app.await("Kargsee offered") { app.texts(picker).contains("Kargsee") }
        app.back()
        // dragging a routed leg sets a new routed point after it, one Undo takes the drag back and
        // the next ones the points
        p.longPress(47.442, 11.075, 1)
        p.longPress(47.428, 11.082, 2)
        p.vm.moveSegmentPoint(legs()[0].id, legs()[0].meta.point, ApiLocation(47.435, 11.085), 1.0)
        app.await("dragged") { p.vm.progressState.value == MapViewModel.State.IDLE && legs().size == 3 }
        for (n in 2 downTo 0) { p.vm.undo(); app.await("undone to $n") { legs().size == n } }
        p.longPress(47.442, 11.075, 1)
        // the start's address: its road without a house number, and the village
        app.await("the start's address") { app.shown("Talstraße, Kargau") }
        p.longPress(47.428, 11.082, 2)
        p.longPress(47.418, 11.070, 3)
        assertEquals(InputType.ROUTING, legs()[1].meta.inputType)
        assertTrue("routed by the server", legs()[1].main.joinedCoordinates().size > 2)
        // on the loaded map the planner's Save, Start navigation and tools show, the tools below the search
        val view = p.planner.requireView()
        val tools = view.findViewById<View>(R.id.tools_card_view)
        app.await("the planner's controls") { view.findViewById<View>(R.id.action_layout).alpha == 1f && tools.alpha == 1f }
        assertTrue(view.findViewById<View>(R.id.button_start_tracking).isShown && tools.isClickable)
        assertEquals(emptyList<View>(), app.over(tools))
        // the tools' Undo takes the third point back, Redo sets it again
        tools.findViewWithTag<View>("UNDO").performClick()
        app.await("undone") { legs().size == 2 }
        tools.findViewWithTag<View>("REDO").performClick()
        app.await("redone") { legs().size == 3 && legs()[2].meta.point.latitude == 47.418 }

        // reverse: the last point comes first
        fun View.toolbarWith(id: Int): Toolbar? = app.views(this).firstOrNull { it is Toolbar && it.menu.findItem(id) != null } as Toolbar?
        app.activity.window.decorView.toolbarWith(R.id.tour_planner_reverse)!!.menu.performIdentifierAction(R.id.tour_planner_reverse, 0)
        app.await("reversed") { legs()[0].meta.point.latitude == 47.418 && legs()[2].meta.point.latitude == 47.442 }

        // saving a new plan goes on to the tour editor
        fun synced() = server.state<Map<String, Map<String, Any>>>("sync.collections.1002") { mutableMapOf() }["tours"].orEmpty().size
        val before = synced()
        p.planner.requireView().findViewById<View>(R.id.button_save).performClick()
        app.await("tour editor") { app.module is EditTourModuleFragment }
        val id = p.tour.value!!.id
        assertEquals(id, app.module.requireArguments().getString("ooi_id"))
        // the editor's save sends it to the stand-in
        app.tap("Save")
        app.await("synced") { synced() == before + 1 }
    }

    internal class Planner(val app: AppRun) {
        val map: MapFragment
        val mapBox: MapBoxFragment
        val planner: TourPlannerModuleFragment
        val vm: TourPlannerViewModel
        val tour: LiveData<Tour>

        init {
            app.bottomBar(R.id.menu_item_map)
            map = app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
            mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
            app.await("map") { mapBox.isMapReady }
            map.requireView().findViewById<View>(R.id.button_tourplanner).performClick()
            app.await("planner") { app.module is TourPlannerModuleFragment }
            planner = app.module as TourPlannerModuleFragment
            vm = ViewModelProvider(planner).get(TourPlannerViewModel::class.java)
            tour = vm.tour(null, false)
            app.await("tour") { tour.value != null }
        }

        fun legs() = tour.value?.path?.segments.orEmpty()

        fun longPress(lat: Double, lng: Double, legCount: Int) {
            assertTrue(map.onMapLongPressed(mapBox, LatLng(lat, lng)))
            app.await("leg at $lat") {
                vm.progressState.value == MapViewModel.State.IDLE && legs().size == legCount && legs().last().meta.point.latitude == lat
            }
        }
    }
}
