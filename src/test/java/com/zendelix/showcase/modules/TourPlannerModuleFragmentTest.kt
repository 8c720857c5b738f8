package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.tourplanner.TourPlannerViewModel
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** E3 from the start: a tour planned on the map with routing on and off, undo / redo, reverse, a leg's options, saved into the tour editor. */
@RunWith(RobolectricTestRunner::class)
class TourPlannerModuleFragmentTest {

    private val server = StandInServer.start()

    @Before
    fun setUp() {
        server.reset()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
    }

    private fun await(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("timed out: $what", condition())
    }

    @Test
    fun planOnTheMapUndoRedoReverseSwitchALegAndSaveIntoTheEditor() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val oa = OAX(activity)
        assertTrue(CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()!!.isSuccess)
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_map
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        await("map") { map.childFragmentManager.findFragmentByTag("map_box_fragment")?.view != null }
        map.requireView().findViewById<View>(R.id.button_tourplanner).performClick()
        await("planner") { activity.currentModule is TourPlannerModuleFragment }
        val planner = activity.currentModule as TourPlannerModuleFragment
        val vm = ViewModelProvider(planner).get(TourPlannerViewModel::class.java)
        val tour = vm.tour(null, false)
        await("tour") { tour.value != null }
        val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        fun legs() = tour.value?.path?.segments.orEmpty()
        // the point is placed once the planner is idle again and its leg stands
        fun longPress(lat: Double, lng: Double, legCount: Int) {
            assertTrue(map.onMapLongPressed(mapBox, LatLng(lat, lng)))
            await("routing") {
                vm.progressState.value == MapViewModel.State.IDLE && legs().size == legCount && legs().last().meta.point.latitude == lat
            }
        }
        fun tool(tag: String) = planner.requireView().findViewById<View>(R.id.tools_card_view).findViewWithTag<View>(tag).performClick()

        longPress(47.442, 11.075, 1)
        longPress(47.428, 11.082, 2)
        longPress(47.418, 11.070, 3)
        assertEquals(3, legs().size)
        assertEquals(InputType.ROUTING, legs()[1].meta.inputType)
        assertTrue("routed by the server", legs()[1].main.joinedCoordinates().size > 2)

        // routing off: the next leg is kept as drawn, a further point extends that drawn leg
        tool("TOGGLE_ROUTING_ENGINE")
        await("routing off") { !vm.isRoutingEngineEnabled && legs()[2].meta.inputType == InputType.MANUAL }
        longPress(47.410, 11.060, 4)
        assertEquals(4, legs().size)
        assertEquals(legs().map { it.meta.inputType }.toString(), InputType.MANUAL, legs()[2].meta.inputType)
        assertEquals(2, legs()[2].main.joinedCoordinates().size)
        longPress(47.405, 11.050, 4)
        assertEquals(4, legs().size)
        assertEquals(47.405, legs()[3].meta.point.latitude, 1e-9)
        tool("UNDO")
        await("undo") { legs()[3].meta.point.latitude == 47.410 }
        tool("UNDO")
        await("undo") { legs().size == 3 }
        tool("REDO")
        await("redo") { legs().size == 4 }

        // reverse: the last point comes first
        val last = legs()[3].meta.point
        fun View.toolbarWith(id: Int): Toolbar? = when {
            this is Toolbar && menu.findItem(id) != null -> this
            this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).toolbarWith(id) }
            else -> null
        }
        activity.window.decorView.toolbarWith(R.id.tour_planner_reverse)!!.menu.performIdentifierAction(R.id.tour_planner_reverse, 0)
        await("reversed") { legs()[0].meta.point.latitude == last.latitude }

        // a routed leg's long-press options carry the leg's id for the chosen option
        val routed = legs().first { it.meta.inputType == InputType.ROUTING && it.main.joinedCoordinates().size > 2 }
        val onLeg = routed.main.joinedCoordinates().let { it[it.size / 2] }
        activity.onSegmentLongClicked(map, routed, LatLng(onLeg.latitude, onLeg.longitude))
        await("options") { planner.childFragmentManager.findFragmentByTag("tour_planner_segment_options") != null }
        val options = planner.childFragmentManager.findFragmentByTag("tour_planner_segment_options") as AlertDialogFragment
        assertEquals(routed.id, options.tags!![0])
        options.dismiss()

        // saving a new plan goes on to the tour editor
        planner.requireView().findViewById<View>(R.id.button_save).performClick()
        await("tour editor") { activity.currentModule is EditTourModuleFragment }
        assertEquals(tour.value!!.id, activity.currentModule!!.requireArguments().getString("ooi_id"))
    }
}
