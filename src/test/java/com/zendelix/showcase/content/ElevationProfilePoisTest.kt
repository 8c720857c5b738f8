/*
 * Checks that setPois assigns each POI to the index of the closest point on the line. The view
 * gets a track, then three POIs, and the private poiMarkers map is read by reflection so its keys
 * can be compared.
 */
package com.zendelix.showcase.content

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ElevationProfileView.setPois: each POI is drawn at the profile point nearest to it. */
@RunWith(RobolectricTestRunner::class)
class ElevationProfilePoisTest {

    @Test
    fun poiIsKeyedByItsNearestProfilePoint() {
        val view = ElevationProfileView(RuntimeEnvironment.getApplication())
        view.setWithPois(true)
        // 400 points (no resampling, no simplification), ~111 m apart
        val line = (0 until 400).map { ApiLocation(47.0 + it * 0.001, 11.0, 1000.0 + it) }
        view.setGeoJson(LineString.builder().coordinates(line).build(), 0)
        // Each POI lies 0.0002° north of point i and 0.0008° short of point i+1, so point i is
        // nearest. Index 399 checks the last point, which has no point after it.
        val pois = listOf(2, 150, 399).map { i ->
            PoiSnippet.builder().id("p$i").title("POI $i").point(ApiLocation(47.0 + i * 0.001 + 0.0002, 11.0)).build()
        }
        view.setPois(pois)

        val field = ElevationProfileView::class.java.getDeclaredField("poiMarkers").apply { isAccessible = true }
        val markers = field.get(view) as Map<*, *>
        assertEquals(setOf(2, 150, 399), markers.keys)
    }
}
