/*
 * Builds Segments from a fixed three-point line and checks how they behave. The checks cover
 * isRouting for each input type, that ids survive rebuilds, figures computed from the geometry
 * versus values stored in a route's meta, and how TourPath sums its segments.
 */
package com.zendelix.sdk.objects.geojson.edit

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmentTest {

    /**
     * Altitudes only rise (951, 1063, 1250), so ascent is 112 + 187 = 299, descent is 0 and the
     * minimum is 951.
     */
    private val line = LineString.builder().coordinates(listOf(
        ApiLocation(47.4420, 11.0750, 951.0), ApiLocation(47.4350, 11.0780, 1063.0), ApiLocation(47.4280, 11.0820, 1250.0)
    )).build()

    @Test
    fun routingFollowsTheInputTypeAndIdsAreKeptOnRebuild() {
        val routed = Segment.builder().from(line).meta(Segment.Meta.builder().inputType(InputType.ROUTING).build()).build()
        val manual = Segment.builder().from(line).build()

        // isRouting reads as the tour planner calls it: true for segments kept as drawn
        assertFalse(routed.isRouting())
        // A segment without meta counts as routing, while one marked InputType.ROUTING does not.
        assertTrue(manual.isRouting())
        assertNotNull(routed.id)
        // Each built segment gets its own id.
        assertNotEquals(routed.id, manual.id)
        // Selecting a main route or reversing keeps the id.
        assertEquals(routed.id, routed.newBuilder().selectMain(0).build().id)
        assertEquals(routed.id, routed.reversed().id)
    }

    @Test
    fun figuresComeFromGeometryUnlessStoredInMeta() {
        val segment = Segment.builder().from(line).build()

        assertEquals(299.0, segment.ascent, 0.0)
        assertEquals(0.0, segment.descent, 0.0)
        assertEquals(GeoJsonUtils.length(line), segment.length, 1e-9)
        // Duration is length divided by 4 km/h as 4/3.6 per second, then by 60. For example, 1667
        // gives about 1500 and then 25.
        assertEquals(segment.length / (4.0 / 3.6) / 60.0, segment.duration, 1e-9)
        assertEquals(951.0, segment.minAltitude, 0.0)
        // Reversing swaps ascent and descent, so the 299 becomes descent.
        assertEquals(299.0, segment.reversed().descent, 0.0)

        // A route whose meta stores an ascent of 10 replaces the geometry's 299 for that segment.
        val stored = segment.newBuilder()
            .routes(listOf(GeoJsonFeatureCollection.builder().features(segment.main.features).set("meta", mapOf("ascent" to 10.0)).build()))
            .build()
        assertEquals(10.0, stored.ascent, 0.0)

        val path = TourPath.builder().add(segment).add(stored).build()
        // The path sums its segments' meta values: 299 + 10 = 309.
        assertEquals(309.0, path.meta.summary.ascent, 0.0)
        // The path's point is the first coordinate of the first segment.
        assertEquals(47.4420, path.point.latitude, 0.0)
    }
}
