package com.zendelix.geo

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoCalculatorTest {
    private val factory = object : ILocationFactory {
        override fun createLocation(lat: Double, lon: Double) = Location("").apply { latitude = lat; longitude = lon }
    }

    @Test
    fun distanceAreaAndRadius() {
        val equator = factory.createLocation(0.0, 0.0)
        assertEquals(0.0, GeoCalculator.pointToPoint(equator, equator), 0.0)
        assertEquals(110_574.0, GeoCalculator.pointToPoint(equator, factory.createLocation(1.0, 0.0)), 1.0)
        // A box of 0.02 by 0.02 degrees at the equator: its diagonal is about 3138 m.
        val region = GeoRegion(factory, 0.01, -0.01, 0.01, -0.01)
        assertEquals(1_569.0, GeoCalculator.radius(region), 1.0)
        // The area estimate grows with the square of the box's size.
        assertEquals(4.0, GeoCalculator.area(GeoRegion(factory, 0.02, -0.02, 0.02, -0.02)) / GeoCalculator.area(region), 0.01)
        // Coordinates outside the valid range give the largest distance.
        assertEquals(Double.MAX_VALUE, GeoCalculator.pointToPoint(equator, factory.createLocation(91.0, 0.0)), 0.0)
    }
}
