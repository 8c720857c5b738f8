/*
 * Checks RouteCourseManager: a recovered recording handed on in one batch, and a live route
 * followed to its finish. Two listeners registered in init record the location batches, each route
 * course and each route change as a string. The live test runs AsyncTask work inline and drives
 * the main looper and the fix time together, 2 s per fix, so every fix is processed before the
 * next.
 */
package com.zendelix.navigation

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationTestRoutes.crossing
import com.zendelix.navigation.NavigationTestRoutes.fix
import com.zendelix.navigation.NavigationTestRoutes.line
import com.zendelix.navigation.NavigationTestRoutes.route
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.geojson.GeoJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RouteCourseManagerTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * initialize() runs before any listener is registered.
     */
    private val manager = RouteCourseManager(application, false, true).apply { initialize() }
    private val received = mutableListOf<List<Location>>()
    private val courses = mutableListOf<RouteCourse>()
    private val routeChanges = mutableListOf<String>()

    init {
        manager.registerListener(object : DataCollector.Listener {
            override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {}
            override fun onDataUpdated(data: DataCollectorBundle) {}
            override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}
            override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
            override fun onLocationsUpdated(locations: List<Location>) {
                // Copied so a later change to the batch list cannot alter what was recorded.
                received += locations.toList()
            }
        })
        manager.registerListener(object : RouteCourseManager.Listener {
            override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
                courses += routeCourse
            }
            override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
                routeChanges += "${oldRoute != null}>${newRoute != null} reached=$destinationReached"
            }
        })
    }

    @Test
    fun aRecoveredRecordingHandsOnAllItsLocations() {
        // Three fixes recovered in the PAUSED state.
        manager.recoverState(DataCollectorBundle(), listOf(fix(0.0), fix(10.0), fix(20.0)), DataCollector.State.PAUSED)
        // All three recovered fixes arrive as one batch.
        assertEquals(3, received.last().size)
        assertEquals(3, manager.originalLocations.size)
        assertEquals(DataCollector.State.PAUSED, manager.state)
    }

    @Test
    fun theCourseFollowsTheFixesToTheFinish() {
        // Runs AsyncTask work on the calling thread so route matching finishes inside each idle().
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(application.getSystemService(LocationManager::class.java))
        // A 200 m line due north with the finish crossing at its end.
        manager.routeMatcher = RouteMatcher(route(line(0.0 to 0.0, 200.0 to 0.0), crossing(200.0, 0.0, "finish")))
        manager.start()
        var time = 1_000_000L
        // Fixes 3 m east of the line; the one at 197 m is 3 m short of the finish.
        for (north in listOf(0.0, 50.0, 100.0, 150.0, 197.0)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            time += 2000
            locationManager.simulateLocation(fix(north, east = 3.0, speed = 1.2f).apply {
                this.time = time
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One course per fix.
        assertEquals(5, courses.size)
        // The second fix, at 50 m, leaves 150 m.
        assertEquals(150f, courses[1].remainingDistance, 1f)
        assertTrue(courses.last().finishReached)
        // start() sets the route, and reaching the finish clears it with reached=true.
        assertEquals(listOf("false>true reached=false", "true>false reached=true"), routeChanges)
        assertNull(manager.routeMatcher)
        // Matched locations lie on the route, 3 m west of the fixes.
        assertEquals(11.0, received.last().last().longitude, 1e-7)
    }
}
