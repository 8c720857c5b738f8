package com.zendelix.showcase.modules

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.trackrecorder.Walk
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackRecorderFragmentTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.reset()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun TrackRecorderFragment.tap(id: Int) {
        requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun recordsATrackInSegmentsWithAWaypointPausesAndSyncsIt() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        val oa = OAX(application)
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        val line = (OAX(application).contents().loadOoi("2001").sync() as Tour).geoJson.joinedCoordinates()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_track_recorder
        await { activity.currentModule is TrackRecorderFragment }
        val recorder = activity.currentModule as TrackRecorderFragment
        val walk = Walk(application, line)

        recorder.tap(R.id.track_recorder_start)
        walk.along(0.0, 100.0)
        // the dashboard shows the speed of the fixes (5 m/s)
        val speed = Formatter.create(application).speedFormatter.metersPerSecond(5.0).format()
        assertTrue(recorder.requireView().findViewById<View>(R.id.track_recorder_dashboard).texts().contains(speed))
        val trackId = TrackingSettings(application).recordingTrackId()!!

        recorder.tap(R.id.track_recorder_segment)
        walk.along(110.0, 200.0)
        recorder.tap(R.id.track_recorder_waypoint)
        walk.along(210.0, 300.0)
        recorder.tap(R.id.track_recorder_pause)
        walk.along(310.0, 600.0)
        recorder.tap(R.id.track_recorder_start)
        walk.along(610.0, 700.0)
        recorder.tap(R.id.track_recorder_stop)

        // stopping stores the track and opens it for editing
        await { activity.currentModule is EditTrackModuleFragment }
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
        activity.currentModule!!.requireView().findViewById<View>(R.id.button_left).performClick()
        await { RepositoryManager.instance(application).findOwn(trackId)?.state == SyncObject.State.SYNCED }
    }
}
