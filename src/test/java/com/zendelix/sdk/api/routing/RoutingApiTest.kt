/*
 * Checks routing, elevation, routing trees and navigation of the `oa` client. It covers a route
 * between two points with its metadata and per-feature properties, the heights of those points,
 * and which object types have routing trees. It also loads navigation GeoJSON by object id and
 * from posted geometry. Results are read through GeoJsonUtils meta values and feature properties.
 */
package com.zendelix.sdk.api.routing

import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.RoutingMode
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.standin.StandInApiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingApiTest : StandInApiTest() {

    @Test
    fun routeAlongThePathsWithItsFiguresAndElevation() {
        // Asking for the WAYTYPE property is what makes the route's features carry a waytype text,
        // which is checked below.
        val query = RoutingQuery.builder()
            .from(ApiLocation(47.4420, 11.0750)).to(ApiLocation(47.4180, 11.0700))
            .mode(RoutingMode.ACTIVITY).profile("hiking").speed(4.0)
            .properties(setOf(RoutingQuery.Property.WAYTYPE)).build()
        // single() fails unless the one requested source gives exactly one route.
        val route = oa.routing().loadRoutes(listOf(RoutingModule.RoutingSource.OAC), query, fresh).sync()!!.single()
        val length = GeoJsonUtils.getMetaValueAsDouble(route, "length")!!
        assertTrue("length $length", length in 2500.0..5000.0)
        assertTrue(route.features.any { it.properties?.path("waytype")?.isTextual == true })
        val heights = oa.routing().loadElevation(listOf(ApiLocation(47.4420, 11.0750), ApiLocation(47.4180, 11.0700)), fresh).sync()!!
        // Heights come back in the order of the locations, so index 1 is the second, southern
        // point.
        assertTrue(heights[1].altitude > heights[0].altitude + 400)
        // the serviceHost setting takes the place of the routing host
        assertTrue(oa.configuration.serviceHost == server.host())
    }

    @Test
    fun routingTreesForToursAndTracksOnly() {
        val tree = oa.routing().loadTree(OoiType.TOUR, fresh).sync()!!
        assertEquals(listOf("hiking", "mountaineering"), tree.categories.map { it.routing!!.routingProfile })
        // A track gets as many routing categories as a tour, while a POI has no routing tree and
        // gives null.
        assertEquals(tree.categories.size, oa.routing().loadTree(OoiType.TRACK, fresh).sync()!!.categories.size)
        assertNull(oa.routing().loadTree(OoiType.POI).sync())
    }

    @Test
    fun navigationRouteAnnouncesItsCrossings() {
        val query = NavigationQuery.builder().sources(setOf(RoutingModule.RoutingSource.OAC)).profile("hiking").speed(3.0)
            .skipSnapToNetwork(false).fallbackLanguageCode("en").build()
        val byId = oa.navigation().loadNavigationGeoJson("2002", query).sync()!!
        // Only features with an announcement are crossings; each is converted with the shared
        // mapper to read its sign code.
        val signs = byId.features.mapNotNull { f -> f.properties?.takeIf { it.has("announcement") } }
            .map { ObjectMappers.getSharedMapper().convertValue(it, Crossing::class.java).announcement.sign.code }
        assertEquals(Sign.Code.START, signs.first())
        assertEquals(Sign.Code.FINISH, signs.last())
        assertTrue(signs.size > 2)
        val tour = oa.contents().loadOoi("2002", OoiType.TOUR, fresh).sync() as Tour
        // Posting the tour's own line must give the same route as asking by id, so the feature
        // count and duration are compared exactly.
        val posted = oa.navigation().loadNavigationGeoJson(tour.geoJson as LineString, query).sync()!!
        assertEquals(byId.features.size, posted.features.size)
        assertEquals(GeoJsonUtils.getMetaValueAsDouble(byId, "duration")!!, GeoJsonUtils.getMetaValueAsDouble(posted, "duration")!!, 0.0)
    }
}
