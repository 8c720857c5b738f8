/*
 * Feeds RouteMatcher a series of fixes, on a straight four-vertex line and on small hand-built
 * routes. Each test checks what a match reports: feature and vertex index, distance, on-route
 * state, wrong direction, the geometry passed and the move past a crossing. A matcher keeps state
 * between match calls, so the order of the fixes within a test is part of what is checked.
 */
package com.zendelix.navigation.matching

import com.zendelix.navigation.NavigationTestRoutes.crossing
import com.zendelix.navigation.NavigationTestRoutes.fix
import com.zendelix.navigation.NavigationTestRoutes.line
import com.zendelix.navigation.NavigationTestRoutes.route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteMatchingTest {
    /**
     * Shared by three tests: vertices at 0, 100, 200 and 300 on the first coordinate, which maps
     * to latitude (see the geometry test's check), and 0 on the second.
     */
    private val northbound = route(line(0.0 to 0.0, 100.0 to 0.0, 200.0 to 0.0, 300.0 to 0.0))

    @Test
    fun onRouteFollowsTheMatchesAndThePreviousMatchIsReportedAsPrevious() {
        val matcher = RouteMatcher(northbound)
        // Five east of the 50 mark lies beside the segment from vertex 0 to vertex 1, so feature
        // 0, location index 0 and a distance near 5 are expected. With no earlier match,
        // previousMatchWasOnRoute is false.
        val first = matcher.match(fix(50.0, east = 5.0))
        assertEquals(0, first.featureIndex)
        assertEquals(0, first.locationIndex)
        assertEquals(5f, first.distanceToRoute, 0.2f)
        assertTrue(first.onRoute)
        assertFalse(first.previousMatchWasOnRoute)

        // At 150 east the fix is off the route, and the match falls back to the raw fix as its
        // location.
        val off = matcher.match(fix(120.0, east = 150.0))
        assertFalse(off.onRoute)
        assertTrue(off.previousMatchWasOnRoute)
        assertTrue(off.wasEverOnRouteBefore)
        assertEquals(off.rawLocation, off.location)

        // Back on the route it takes a while before the match counts as on the route again.
        val back = matcher.match(fix(150.0, east = 2.0))
        // isMatch holds while onRoute stays false. previousMatchWasOnRoute is false because the
        // match before this one was off, and offRouteSinceMillis is still set.
        assertTrue(back.isMatch)
        assertFalse(back.onRoute)
        assertFalse(back.previousMatchWasOnRoute)
        assertNotNull(back.offRouteSinceMillis)
    }

    @Test
    fun headingAlongTheRouteAcrossSouthIsNotTheWrongDirection() {
        // The route heads 178 degrees; the user heads 182 (-178 as true north bearing).
        val southbound = route(line(0.0 to 0.0, -300.0 to 10.5))
        val matcher = RouteMatcher(southbound)
        // Each matcher gets two fixes: the first gives it an earlier match, and only the second is
        // checked.
        matcher.match(fix(-10.0, 0.35, bearing = 182f, speed = 2f))
        val along = matcher.match(fix(-20.0, 0.7, bearing = 182f, speed = 2f))
        assertNull(along.wrongDirectionSinceMillis)

        // A fresh matcher, heading 358 (nearly opposite the route's 178) and moving back from -30
        // to -20, must report wrongDirectionSinceMillis.
        val against = RouteMatcher(southbound)
        against.match(fix(-30.0, 1.05, bearing = 358f, speed = 2f))
        assertNotNull(against.match(fix(-20.0, 0.7, bearing = 358f, speed = 2f)).wrongDirectionSinceMillis)
    }

    @Test
    fun theRouteCoordinatesPassedBetweenTwoMatchesAreTheMatchGeometry() {
        val matcher = RouteMatcher(northbound)
        // The fixes at 90 and 110 straddle the vertex at 100, so exactly one geometry entry is
        // expected. Its first coordinate's latitude minus 47, times 111,195 m per degree, must
        // give 100 within 0.01.
        matcher.match(fix(90.0))
        val next = matcher.match(fix(110.0))
        assertEquals(1, next.matchGeometry.size)
        assertEquals(100.0, (next.matchGeometry[0].joinedCoordinates()[0].latitude - 47.0) * 111_195.0, 0.01)
    }

    @Test
    fun pastACrossingAtTheEndOfALongSegmentTheMatchMovesOnToTheNextPiece() {
        // A 400-long segment, a crossing at its end, then a 300-long line. The features are
        // therefore indexed 0, 1 and 2.
        val matcher = RouteMatcher(route(line(0.0 to 0.0, 400.0 to 0.0), crossing(400.0, 0.0, "right"), line(400.0 to 0.0, 400.0 to 300.0)))
        matcher.match(fix(390.0, speed = 5f))
        matcher.match(fix(398.0, speed = 5f))
        // Forty east of the crossing lies along the third feature, so the match should have moved
        // onto index 2 and still be on the route.
        val past = matcher.match(fix(400.0, east = 40.0, speed = 5f))
        assertEquals(2, past.featureIndex)
        assertTrue(past.onRoute)
    }
}
