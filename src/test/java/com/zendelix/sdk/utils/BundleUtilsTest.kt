/*
 * Puts a suggest query, a geo region and a location into one Bundle with BundleUtils.put, then
 * reads each back with the matching typed getter. The values checked must survive the trip, and
 * putting null removes a value.
 */
package com.zendelix.sdk.utils

import android.os.Bundle
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.Suggestion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleUtilsTest {

    @Test
    fun objectsComeBackFromABundleAsTheyWent() {
        val query = SuggestQuery.builder().types(setOf(Suggestion.Type.HUT)).location(47.4, 11.1).build()
        val region = GeoRegion.builder().id("2100").title("Lindtal").bbox(BoundingBox(47.39, 11.0, 47.5, 11.13)).build()
        val bundle = BundleUtils.put(Bundle(), "query", query)
        BundleUtils.put(bundle, "region", region)
        BundleUtils.put(bundle, "location", ApiLocation(47.4, 11.1))
        assertEquals(setOf(Suggestion.Type.HUT), BundleUtils.getSuggestQuery(bundle, "query")!!.types)
        assertEquals(47.4, BundleUtils.getSuggestQuery(bundle, "query")!!.latitude!!, 0.0)
        // The bbox corners are kept, so the north-east latitude comes back as 47.5.
        assertEquals(47.5, BundleUtils.getGeoRegion(bundle, "region")!!.bbox.northEast.latitude, 0.0)
        val location = BundleUtils.getApiLocation(bundle, "location")!!
        assertEquals(11.1, location.longitude, 0.0)
        assertEquals(false, location.hasAltitude())
        BundleUtils.put(bundle, "region", null)
        // After putting null under the key, the getter returns null.
        assertNull(BundleUtils.getGeoRegion(bundle, "region"))
    }
}
