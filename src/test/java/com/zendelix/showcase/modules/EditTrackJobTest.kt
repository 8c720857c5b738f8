package com.zendelix.showcase.modules

import android.app.Application
import android.view.View
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.recorderRun
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.trackrecorder.Walk
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** E2 from the start: a track recorded through the app is cropped, the crop undone, and the track made a route. */
@RunWith(RobolectricTestRunner::class)
class EditTrackJobTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = server.reset()

    /** The shown alert's own window. */
    private fun AppRun.alert() = fragment(AlertDialogFragment::class.java)!!.requireDialog().window!!.decorView

    @Test
    fun aRecordedTrackIsCroppedTheCropUndoneAndTheTrackMadeARoute() {
        val (app, line) = recorderRun()
        app.tap(R.id.track_recorder_start)
        Walk(application, line).along(0.0, 400.0)
        val trackId = TrackingSettings(application).recordingTrackId()!!
        app.tap(R.id.track_recorder_stop)
        app.await("the track editor") { app.module is EditTrackModuleFragment }
        // its elevation profile lies below the title field, not over it
        assertTrue(app.below(app.module.requireView(), R.id.edit_title, OoiElevationProfileView::class.java))
        fun points() = (RepositoryManager.instance(application).tracks.load(trackId).sync() as Track).path.segments.sumOf { it.asGeoJson().joinedCoordinates().size }
        val all = points()

        // cropped to its middle half
        app.tap("Crop track")
        app.await("the cropping screen") { app.module is TrackCroppingModuleFragment }
        app.await("the first-launch hint") { app.fragment(AlertDialogFragment::class.java) != null }
        app.tap("OK", app.alert())
        // the crop panel is not under the module's empty containers
        assertEquals(emptyList<View>(), app.over(app.module.requireView().findViewById(R.id.crop_track_button)))
        app.views().filterIsInstance<RangeBar>().single().setThumbIndices(25, 75)
        app.tap(R.id.crop_track_button)
        app.await("the editor again") { app.module is EditTrackModuleFragment }
        app.await("the cropped track") { points() < all * 0.6 }
        assertTrue("${points()} of $all", points() > all * 0.4)

        // the crop undone in the editor: the whole track again
        app.tap("Undo cropping")
        app.tap("Yes", app.alert())
        app.await("the whole track") { points() == all }

        // the track made a route: its tour opens in the tour editor
        app.tap("Create route")
        app.tap("Create route", app.alert())
        app.await("the route's editor") { app.module is EditTourModuleFragment }
        assertTrue(app.shown((RepositoryManager.instance(application).tracks.load(trackId).sync() as Track).title))
        // a route, not a plan: previewed, not made a route again, in the recorded category
        app.await("the route's category") { app.shown("Hiking") }
        assertTrue(app.shown("Preview") && !app.shown("Create route"))
    }
}
