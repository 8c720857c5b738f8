/*
 * Checks that a logged-out user cannot place a third planner point. Each of the first two long
 * presses adds a leg. The third opens the "tour_planner_login_barrier" dialog in the planner's
 * child fragments, and the plan stays at two legs. TourPlannerJobTest.Planner opens the map and
 * the planner module, with a 25 ms tick.
 */
package com.zendelix.showcase.tourplanner

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** E3 logged out (a JVM of its own: the log-in is a singleton of the process). */
@RunWith(RobolectricTestRunner::class)
class TourPlannerLogInJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun loggedOutTheThirdPointAsksForALogIn() {
        val p = TourPlannerJobTest.Planner(AppRun().apply { tick = Duration.ofMillis(25) })
        p.longPress(47.442, 11.075, 1)
        p.longPress(47.428, 11.082, 2)
        // The press is accepted even though it adds no point.
        assertTrue(p.map.onMapLongPressed(p.mapBox, LatLng(47.418, 11.070)))
        val prompt = p.app.activity.getString(R.string.alert_routeplanner_login_before_third_point_head)
        p.app.await("log-in prompt") {
            (p.planner.childFragmentManager.findFragmentByTag("tour_planner_login_barrier") as AlertDialogFragment?)?.dialog?.window?.decorView?.let { p.app.texts(it) }.orEmpty().contains(prompt)
        }
        // Checked after the prompt shows: the refused point left the plan unchanged.
        assertEquals(2, p.legs().size)
    }
}
