package com.zendelix.showcase.tourplanner

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncJobsTest
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.tourplanner.TourPlannerViewModel.SnippetOptions
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** E3 and the planner's rules: routed and drawn segments, moves, deletes, undo / redo, reverse, waypoints, save and sync. */
@RunWith(RobolectricTestRunner::class)
class TourPlannerRulesTest {

    private val server = StandInServer.start()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = server.reset()

    private fun await(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out: $what", condition())
    }

    private fun planner(): Pair<TourPlannerViewModel, LiveData<Tour>> {
        val vm = TourPlannerViewModel(app)
        val tour = vm.tour(null, false)
        tour.observeForever {}
        await("new tour and routing tree") { tour.value != null && vm.routingTree.value != null }
        return vm to tour
    }

    private fun TourPlannerViewModel.idle() = await("routing") { progressState.value == MapViewModel.State.IDLE }

    private fun LiveData<Tour>.segments() = value!!.path.segments

    @Test
    fun routedPlanEditedUndoneReversedAndSaved() {
        assertTrue(CommunityUserApi(OAX(app), OAX(app).configuration).login("anna", "alpenrose").sync()!!.isSuccess)
        val (vm, tour) = planner()
        listOf(KARGAU, KARGSEE, HUETTE).forEach { vm.addSegment(it); vm.idle() }

        // each leg follows the paths: more points and longer than the beeline
        val legs = tour.segments()
        assertEquals(3, legs.size)
        assertTrue(legs.dropLast(1).all { it.meta.inputType == InputType.ROUTING && it.main.joinedCoordinates().size > 2 })
        assertTrue(legs[0].length > KARGAU.distanceTo(KARGSEE))
        assertTrue(tour.value!!.hasLabel(Label.PLAN))
        assertTrue(tour.value!!.wayTypeInfo.elements.isNotEmpty())

        // moving the middle point reroutes both of its legs
        vm.moveSegment(legs[1].id, GRIESSTOCK)
        vm.idle()
        assertEquals(GRIESSTOCK.latitude, tour.segments()[1].point.latitude, 1e-9)
        assertEquals(GRIESSTOCK.latitude, tour.segments()[0].main.joinedCoordinates().last().latitude, 1e-3)

        // undo takes back the move, redo repeats it
        vm.undo()
        assertEquals(KARGSEE.latitude, tour.segments()[1].point.latitude, 1e-9)
        vm.redo()
        assertEquals(GRIESSTOCK.latitude, tour.segments()[1].point.latitude, 1e-9)

        // deleting the middle point routes the first point to the last
        vm.deleteSegment(tour.segments()[1].id)
        vm.idle()
        assertEquals(2, tour.segments().size)
        assertEquals(HUETTE.latitude, tour.segments()[0].main.joinedCoordinates().last().latitude, 1e-3)

        // reversed, the plan starts at the hut, each point keeping its name
        await("addresses") { tour.segments().all { it.meta.address != null } }
        val names = vm.segmentSnippets.map { it.title }
        vm.reversePlannedRoute()
        vm.idle()
        assertEquals(names.reversed(), vm.segmentSnippets.map { it.title })
        assertEquals(HUETTE.latitude, tour.segments()[0].point.latitude, 1e-9)
        assertEquals(KARGAU.latitude, tour.segments().last().point.latitude, 1e-9)

        // saved as a plan that goes on to the tour editor, then synced to the server
        vm.saveAndExit()
        await("saved") { vm.navigationEvent.value == TourPlannerViewModel.NavigationEvent.EDIT_TOUR }
        val manager = RepositoryManager.instance(app)
        val stored = manager.tours.load(tour.value!!.id).sync()!!
        assertEquals(2, stored.path.segments.size)
        assertEquals(null, SyncJobsTest.sync(manager, Repository.Type.TOURS))
        val fresh = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
        val onServer = OAX(app).contents().loadOoi(manager.tours.load(stored.id).sync()!!.id, null, fresh).sync() as Tour
        assertEquals(2, onServer.path.segments.size)
    }

    @Test
    fun withoutRoutingThePointsFormOneDrawnLine() {
        val (vm, tour) = planner()
        vm.toggleRoutingEngine()
        listOf(KARGAU, KARGSEE, HUETTE).forEach { vm.addSegment(it); vm.idle() }

        // the third point moves the end on: the drawn segment keeps the second as a bend
        val segments = tour.segments()
        assertEquals(2, segments.size)
        assertEquals(listOf(KARGAU, KARGSEE, HUETTE).map { it.latitude }, segments[0].main.joinedCoordinates().map { it.latitude })
        assertTrue(segments.all { it.meta.inputType == InputType.MANUAL })
    }

    @Test
    fun undoKeepsTheLastTwentyFiveEdits() {
        val (vm, _) = planner()
        vm.toggleRoutingEngine()
        repeat(30) { vm.addSegment(ApiLocation(47.40 + it * 0.001, 11.05)); vm.idle() }
        var undone = 0
        while (vm.canUndo) { vm.undo(); undone++ }
        assertEquals(25, undone)
        assertTrue(vm.canRedo)
    }

    @Test
    fun snippetOptionsFollowThePlace() {
        val (vm, tour) = planner()
        val away = OoiSnippetFactory.create(app, GRIESSTOCK)
        assertEquals(listOf(SnippetOptions.AS_START_SEGMENT), vm.optionsForSnippet(away))
        listOf(KARGAU, KARGSEE).forEach { vm.addSegment(it); vm.idle() }

        val start = vm.segmentSnippets[0]
        val end = vm.segmentSnippets[1]
        // the way types span the whole route
        assertEquals(1.0, tour.value!!.wayTypeInfo.elements.maxOf { it.to }, 1e-6)
        assertEquals(listOf(SnippetOptions.AS_NEXT_SEGMENT), vm.optionsForSnippet(away))
        assertEquals(listOf(SnippetOptions.AS_NEXT_SEGMENT, SnippetOptions.DELETE_SEGMENT, SnippetOptions.CREATE_WAYPOINT), vm.optionsForSnippet(start))
        assertEquals(listOf(SnippetOptions.DELETE_SEGMENT, SnippetOptions.CREATE_WAYPOINT), vm.optionsForSnippet(end))

        // a point on a routed leg can only split it
        val onRoute = tour.segments()[0].main.joinedCoordinates().let { it[it.size / 2] }
        val mapping = vm.mapToSegmentPoint(tour.segments()[0].id, onRoute, 30.0)!!
        assertEquals(listOf(SnippetOptions.SPLIT_SEGMENT), vm.optionsForSnippet(OoiSnippetFactory.create(app, mapping)))

        // a waypoint is edited, no longer created
        vm.addWaypointInformation(start.id, "Bus stop", WaypointIcon.builder().name(WaypointIcon.Name.PARKING).build(), null)
        assertEquals(listOf(SnippetOptions.AS_NEXT_SEGMENT, SnippetOptions.EDIT_WAYPOINT), vm.optionsForSnippet(vm.segmentSnippets[0]))
        assertEquals("Bus stop", tour.value!!.waypoints.single().title)
        vm.deleteWaypointInformation(start.id)
        assertTrue(tour.value!!.waypoints.isEmpty())

        // the split itself: the leg to the lake becomes two at a point of its route
        val leg = tour.segments()[0]
        val at = leg.main.joinedCoordinates()[5]
        vm.splitSegmentAt(leg.id, at, 30.0)
        vm.idle()
        assertEquals(listOf(KARGAU.latitude, at.latitude, KARGSEE.latitude), tour.segments().map { it.meta.point.latitude })
    }

    @Test
    fun drawnSegmentPointsAreInsertedDeletedAndRerouted() {
        val (vm, tour) = planner()
        vm.toggleRoutingEngine()
        listOf(KARGAU, HUETTE).forEach { vm.addSegment(it); vm.idle() }
        val id = tour.segments()[0].id
        val middle = ApiLocation((KARGAU.latitude + HUETTE.latitude) / 2, (KARGAU.longitude + HUETTE.longitude) / 2)

        // a point dragged off the line bends it there
        vm.moveSegmentPoint(id, middle, KARGSEE, 30.0)
        assertEquals(3, tour.segments()[0].main.joinedCoordinates().size)
        val bend = vm.mapToSegmentPoint(id, KARGSEE, 30.0)!!
        assertTrue(bend.isWithinTolerance())

        // the bend is deleted again
        vm.deleteSegmentPoint(id, KARGSEE, 30.0)
        assertEquals(2, tour.segments()[0].main.joinedCoordinates().size)

        // rerouting the drawn line makes it a routed leg along the paths
        vm.toggleSegmentRouting(id, middle, 30.0)
        vm.idle()
        assertEquals(InputType.ROUTING, tour.segments()[0].meta.inputType)
        assertTrue(tour.segments()[0].main.joinedCoordinates().size > 2)
    }

    @Test
    fun aRowDroppedWhereItWasPickedUpLeavesTheNextDragItsOwnRow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        val adapter = SegmentsRecyclerViewAdapter()
        list.adapter = adapter
        val moves = mutableListOf<Pair<Int, Int>>()
        adapter.setDragEnabled(list, true) { from, to -> moves += from to to }
        adapter.updateData(listOf(KARGAU, KARGSEE, HUETTE).map { OoiSnippetFactory.create(app, it) })
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        settle()
        val rowHeight = list.getChildAt(0).height.toFloat()
        // a finger on a row's handle, moved by the given numbers of rows in turn (a row and a half
        // passes the next one), then lifted
        fun drag(row: Int, vararg byRows: Float) {
            val handle = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.drag_handle)
            val x = handle.left + handle.width / 2f
            var y = (handle.parent as View).top + handle.top + handle.height / 2f
            // while the finger is down the list is laid out at once (the drag's frames would run on)
            fun touch(action: Int) {
                list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
            }
            touch(MotionEvent.ACTION_DOWN)
            for (by in byRows) {
                repeat(4) { y += by * rowHeight / 4; touch(MotionEvent.ACTION_MOVE) }
            }
            touch(MotionEvent.ACTION_UP)
            settle()
        }
        // the first row goes down a place and back before it is let go: no move
        drag(0, 1.5f, -1.6f)
        assertEquals(emptyList<Pair<Int, Int>>(), moves)
        // the second row then goes down a place: that row is the one moved
        drag(1, 1.5f)
        assertEquals(listOf(1 to 2), moves)
    }

    @Test
    fun markerLettersRunAToZThenAToZ() {
        assertEquals("A", TourPlannerViewModel.markerChar(0))
        assertEquals("Z", TourPlannerViewModel.markerChar(25))
        assertEquals("a", TourPlannerViewModel.markerChar(26))
        assertEquals("A", TourPlannerViewModel.markerChar(52))
    }

    companion object {
        val KARGAU = ApiLocation(47.442, 11.075)
        val KARGSEE = ApiLocation(47.428, 11.082)
        val HUETTE = ApiLocation(47.418, 11.070)
        val GRIESSTOCK = ApiLocation(47.408, 11.095)
    }
}
