package com.zendelix.showcase.utils

import com.zendelix.sdk.objects.ApiLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ElevationUtilsTest {

    // About 111 m per 0.001 degree of latitude.
    private fun at(latThousandths: Int, altitude: Double? = null) =
        ApiLocation.builder().latitude(47.0 + latThousandths / 1000.0).longitude(11.0).altitude(altitude).build()

    @Test
    fun resampleKeepsOriginalPointsAndFillsSegmentsWithInterpolatedOnes() {
        val line = listOf(at(0, 1000.0), at(10, 2000.0)) // ~1112 m
        val result = ElevationUtils.resample(line, 400, 100)
        assertSame(line.first(), result.first())
        assertSame(line.last(), result.last())
        // ceil(1112 / 100) - 1 = 11 points in between
        assertEquals(13, result.size)
        val steps = result.zipWithNext { a, b -> a.distanceTo(b) }
        assertTrue(steps.all { it <= 100.0 })
        // altitude interpolated linearly: the middle-ish point lies between both ends
        assertEquals(1000.0 + 1000.0 * 6 / 12, result[6].altitude, 1e-6)
    }

    @Test
    fun resampleNeverExceedsMaxCountAndLeavesShortOrDenseInputAlone() {
        val line = listOf(at(0, 0.0), at(100, 0.0), at(200, 0.0)) // ~22 km, spacing 1 m would be 22000 points
        val result = ElevationUtils.resample(line, 400, 1)
        assertTrue(result.size <= 400)
        assertTrue(result.size > 300)
        assertTrue(result.containsAll(line))
        val single = listOf(at(0))
        assertSame(single, ElevationUtils.resample(single, 400, 10))
        val full = (0 until 400).map { at(it) }
        assertSame(full, ElevationUtils.resample(full, 400, 1))
    }

    @Test
    fun statisticsTakeExtremesFromTheFullGeometryAndScaleDrawnDistancesToItsLength() {
        val full = listOf(at(0, 500.0), at(5, 1800.0), at(10, 700.0))
        // a simplified drawing without the peak
        val drawn = listOf(full[0], full[2])
        val statistics = ElevationUtils.computeStatistics(full, drawn)
        assertTrue(statistics.hasMinElevation())
        assertEquals(500.0, statistics.minElevation, 0.0)
        assertEquals(1800.0, statistics.maxElevation, 0.0)
        val length = full[0].distanceTo(full[1]) + full[1].distanceTo(full[2])
        assertEquals(length, statistics.length, 1e-6)
        assertEquals(0.0, statistics.distances.first(), 0.0)
        assertEquals(length, statistics.distances.last(), 1e-6)
        assertEquals(2, statistics.distances.size)
    }

    @Test
    fun statisticsWithoutAltitudesReportNoElevation() {
        val line = listOf(at(0), at(1))
        val statistics = ElevationUtils.computeStatistics(line, line)
        assertFalse(statistics.hasMinElevation())
        assertFalse(statistics.hasMaxElevation())
        assertTrue(statistics.hasLength())
        assertEquals(listOf(0.0, line[0].distanceTo(line[1])), statistics.distances)
    }
}
