package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Looper
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** E2: a recorded track cropped to a part of it, stored with its original, and the crop undone. */
@RunWith(RobolectricTestRunner::class)
class TrackCroppingViewModelTest {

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

    /** A straight recorded track of 11 points, one a minute. */
    private fun storedTrack(): Track {
        val points = (0..10).map { ApiLocation(47.40 + it * 0.001, 11.05) }
        val times = ObjectMappers.getSharedMapper().createObjectNode().putPOJO(Segment.FEATURE_PROPERTY_KEY_TIMES, (0..10).map { 1_000_000L + it * 60_000L })
        val route = GeoJsonFeatureCollection.builder().features(listOf(LineString.builder().coordinates(points).build().asFeature(times))).build()
        val segment = Segment.builder().from(route).meta(Segment.Meta.builder().inputType(InputType.RECORDED).point(points[0]).build()).build()
        val tracks = RepositoryManager.instance(app).tracks
        val track = tracks.newItem(null).newBuilder().title("Morning run").path(TourPath.builder().segments(listOf(segment)).build()).build()
        return tracks.create(track).sync()!!
    }

    @Test
    fun cropKeepsTheMiddleAndUndoRestoresTheTrack() {
        val stored = storedTrack()
        val vm = TrackCroppingViewModel(app)
        vm.initialize(stored.id, null)
        vm.track().observeForever {}
        await("track") { vm.getTrack() != null }
        assertFalse(vm.hasChanged())

        vm.setCropRange(0.25, 0.75)
        assertTrue(vm.hasChanged())
        val shown = vm.track().value!!.path.segments.single().main.joinedCoordinates()
        assertEquals(5, shown.size)
        assertEquals(1_000_000L + 3 * 60_000L, vm.getStartDate())
        assertEquals(1_000_000L + 7 * 60_000L, vm.getEndDate())

        vm.save()
        await("saved") { vm.navigationEvent.value == EditOoiViewModel.NavigationEvent.CLOSE_SAVED }
        val cropped = RepositoryManager.instance(app).tracks.load(stored.id).sync()!!
        assertEquals(5, cropped.path.segments.single().main.joinedCoordinates().size)
        assertEquals(1_000_000L + 3 * 60_000L, cropped.path.meta.summary.cutStartTime)
        assertEquals(11, cropped.path.original.segments.single().main.joinedCoordinates().size)

        // the track editor's undo brings the whole track back
        val editor = EditTrackViewModel(app)
        editor.initialize(stored.id, null)
        editor.ooi.observeForever {}
        await("editor") { editor.ooi.value != null }
        assertTrue(editor.undoCropping())
        await("restored") { RepositoryManager.instance(app).tracks.load(stored.id).sync()!!.path.segments.single().main.joinedCoordinates().size == 11 }
    }
}
