package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoJsonSimplificationTest {

    /** A track northwards with a 100 m bend east halfway, and points every ~11 m on the straight parts. */
    private fun track(longitude: Double) = (0..20).map { i ->
        ApiLocation(30.0 + i * 0.0001, longitude + if (i == 10) 0.001 else 0.0)
    }

    @Test
    fun theToleranceDependsOnTheLatitudeOnly() {
        for (longitude in listOf(11.0, 89.999)) {
            val simplified = GeoJsonSimplification.simplify(track(longitude), 10.0, true)
            assertEquals("longitude $longitude", listOf(0, 9, 10, 11, 20).map { track(longitude)[it] }.map { it.toString() },
                simplified.map { it.toString() })
        }
    }
}
