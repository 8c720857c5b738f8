/*
 * Matches fixes against one fixed route with a UI-only right turn, a speech-only left turn and a
 * finish, and checks the crossings, distances, announcement decisions and finish state of the
 * resulting RouteCourse. courseAt() builds a new matcher for each point and uses a 1 m/s walking
 * speed, so distances in metres equal times in seconds.
 */
package com.zendelix.navigation

import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationTestRoutes.crossing
import com.zendelix.navigation.NavigationTestRoutes.fix
import com.zendelix.navigation.NavigationTestRoutes.line
import com.zendelix.navigation.NavigationTestRoutes.route
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.navigation.OutputChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteCourseTest {
    // 0 -> 100 north, right turn (ui only), a bend east to 100/200 (300 m), left turn (speech
    // only), 100 m north, finish.
    private val route = route(
        line(0.0 to 0.0, 100.0 to 0.0),
        crossing(100.0, 0.0, "right", "\"ui\""),
        line(100.0 to 0.0, 200.0 to 50.0, 100.0 to 100.0, 100.0 to 200.0),
        crossing(100.0, 200.0, "left", "\"speech\""),
        line(100.0 to 200.0, 200.0 to 200.0),
        crossing(200.0, 200.0, "finish"),
    )
    /**
     * 1 m/s, so the time estimates equal the distances.
     */
    private val walking = DataCollectorBundle().apply { currentSpeed = 1.0; averageSpeed = 1.0 }

    private fun courseAt(north: Double, east: Double = 0.0): RouteCourse {
        val matcher = RouteMatcher(route)
        return RouteCourse(matcher.route, matcher.match(fix(north, east)), DataCollector.State.STARTED, walking)
    }

    @Test
    fun crossingsAndDistancesAlongTheRoute() {
        val course = courseAt(40.0)
        // Two diagonals of 100 m north by 50 m east (111.8 m each) plus 100 m east, 323.6 m.
        val bend = 2 * Math.hypot(100.0, 50.0) + 100.0
        // From 40 m, the right turn at 100 m is 60 m ahead.
        assertEquals(60f, course.nextCrossing(OutputChannel.UI)!!.distance, 0.5f)
        // The speech channel skips the UI-only right turn and finds the left turn after the bend.
        assertEquals((60.0 + bend).toFloat(), course.nextCrossing(OutputChannel.SPEECH)!!.distance, 0.5f)
        // The last 100 m north runs to the finish.
        assertEquals((60.0 + bend + 100.0).toFloat(), course.remainingDistance, 0.5f)
        // the crossing after the next one is measured along the route as well
        assertEquals((60.0 + bend + 100.0).toFloat(), course.crossingAfterNext(OutputChannel.SPEECH)!!.distance, 0.5f)
        // At 1 m/s, milliseconds are the remaining metres times 1000, using the whole metres of
        // the distance.
        assertEquals(course.remainingDistance.toLong() * 1000, course.approximatedMillisTo(course.finishCrossing!!, 1.0))
        assertFalse(course.finishReached)
    }

    @Test
    fun announcementWindowsAndTheFinish() {
        val course = courseAt(40.0)
        val right = course.nextCrossing(OutputChannel.UI)!!
        // 60 s away at 1 m/s: too early for either announcement
        assertFalse(course.shouldAnnounceBeforeCrossing(right) || course.shouldAnnounceAtCrossing(right))
        val close = courseAt(88.0)
        // At 88 m the turn is 12 m away, 12 s at 1 m/s.
        assertTrue(close.shouldAnnounceBeforeCrossing(close.nextCrossing(OutputChannel.UI)!!))
        // 2 m short of the finish, at its east offset, already counts as reached.
        val atFinish = courseAt(198.0, 200.0)
        assertTrue(atFinish.onRoute)
        assertTrue(atFinish.finishReached)
        // No direction back to the route is given while on it.
        assertNull(atFinish.directionToRoute)
    }
}
