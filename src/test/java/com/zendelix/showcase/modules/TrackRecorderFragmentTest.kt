/*
 * Records a track through the recorder screen while a Walk feeds location fixes along a line, then
 * checks what was stored and synced. The steps run in a fixed order: start, a new segment, a
 * waypoint, pause, a notification tap that must not resume, resume, and stop. Stopping opens the
 * track editor, whose save sends the track to the server. Finally, a TrackingCoordinator loads the
 * saved track into a new RouteCourseManager to show that the top speed comes back.
 */
package com.zendelix.showcase.modules

import android.app.Application
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.datacollector.DataCollector
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.recorderRun
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackingCoordinator
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.trackrecorder.Walk
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackRecorderFragmentTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = server.reset()

    /**
     * Collects the text of every TextView under this view, depth first, so a value anywhere in the
     * dashboard can be found.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun recordsATrackInSegmentsWithAWaypointPausesAndSyncsIt() {
        val (app, line) = recorderRun()
        val recorder = app.module as TrackRecorderFragment
        val walk = Walk(application, line)

        app.tap(R.id.track_recorder_start)
        walk.along(0.0, 100.0)
        // the dashboard shows the speed of the fixes (5 m/s)
        val speed = Formatter.create(application).speedFormatter.metersPerSecond(5.0).format()
        assertTrue(recorder.requireView().findViewById<View>(R.id.track_recorder_dashboard).texts().contains(speed))
        // The id is read while the recording runs, because stopping clears it, as checked after
        // the stop.
        val trackId = TrackingSettings(application).recordingTrackId()!!
        // the recording's notification names the track
        val notification = shadowOf(application.getSystemService(NotificationManager::class.java)).getNotification(TrackRecorderService.TRACKING_NOTIFICATION_ID)
        assertTrue(notification.extras.getCharSequence("android.text").toString().startsWith("Track of "))

        app.tap(R.id.track_recorder_segment)
        walk.along(110.0, 200.0)
        app.tap(R.id.track_recorder_waypoint)
        walk.along(210.0, 300.0)
        app.tap(R.id.track_recorder_pause)
        // a tap on the notification itself opens the recorder, it does not resume the recording
        shadowOf(application.getSystemService(NotificationManager::class.java))
            .getNotification(TrackRecorderService.TRACKING_NOTIFICATION_ID).contentIntent.send()
        app.idle()
        assertEquals(DataCollector.State.PAUSED, TrackingSettings(application).state)
        // The fixes fed while paused, from 310 to 600 m, must not add to the recorded length
        // checked below.
        walk.along(310.0, 600.0)
        app.tap(R.id.track_recorder_start)
        walk.along(610.0, 700.0)
        app.tap(R.id.track_recorder_stop)

        // stopping stores the track and opens it for editing
        app.await("the track editor") { app.module is EditTrackModuleFragment }
        // recordingTrackId is cleared on stop, so only the trackId read earlier can still load the
        // track.
        assertNull(TrackingSettings(application).recordingTrackId())
        val track = RepositoryManager.instance(application).tracks.load(trackId).sync() as Track
        val segments = track.path.segments
        // three recorded segments, then the single-point follow-up
        assertEquals(4, segments.size)
        assertEquals(listOf(11, 11, 21), segments.take(3).map { it.asGeoJson().joinedCoordinates().size })
        assertEquals("Waypoint", track.waypoints.single().title)
        // the distance walked while recording, not across the pause
        assertEquals(390.0, track.metrics.length.toDouble(), 5.0)

        // saved in the editor, the track goes to the server
        app.tap(R.id.button_left)
        // The wait polls the repository until the own object's state becomes SYNCED.
        app.await("the synced track") { RepositoryManager.instance(application).findOwn(trackId)?.state == SyncObject.State.SYNCED }

        // a recording continued later starts from the saved values, the top speed among them (5 m/s)
        val manager = RouteCourseManager(application, false, false).apply { initialize() }
        // observeForever with an empty observer keeps the LiveData active, so the track is loaded
        // into manager while the wait polls latestData.
        TrackingCoordinator(application, manager).track(trackId).observeForever {}
        app.await("the recovered top speed") { manager.latestData.maxSpeed > 0 }
        // 5.0 m/s is the speed of the fed fixes, and it must match within 0.01.
        assertEquals(5.0, manager.latestData.maxSpeed, 0.01)
    }
}
