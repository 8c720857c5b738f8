package com.zendelix.sdk.api.community

import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.standin.ContentServices
import com.zendelix.standin.StandInApiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityCallsTest : StandInApiTest() {

    @Before
    fun logout() {
        CommunityUserApi(oa, oa.configuration).logout().sync()
    }

    private fun login() = assertTrue(CommunityUserApi(oa, oa.configuration).login("anna", "alpenrose").sync()!!.isSuccess)

    @Test
    fun shareLinkOpensTheObject() {
        // Without a session no link is made, so sync() returns null.
        assertNull(oa.communityX().share().link("2002").sync())
        login()
        val link = oa.communityX().share().link("2002").sync()!!
        // The token is everything after shareToken= in the link URL. The forged token in the next
        // call makes load return null.
        val token = link.url.substringAfter("shareToken=")
        assertEquals("Rotkar via Feldalm", oa.communityX().share().load("2002", OoiType.TOUR, token, fresh).sync()!!.title)
        assertNull(oa.communityX().share().load("2002", OoiType.TOUR, "forged", fresh).sync())
    }

    @Test
    fun gpxOutAndBackIn() {
        val gpx = oa.communityX().gpx().exportGPX("2001").sync()!!.readBytes()
        assertTrue(String(gpx).contains("<trkpt lat=\"47.442\" lon=\"11.075\"><ele>951.0</ele>"))
        // Importing the exported bytes gives back the title and all 9 points as a LineString. An
        // empty gpx document and the export of 2003 both give null.
        val track = oa.communityX().gpx().importGPX(gpx).sync()!!
        assertEquals("Kargsee and Kargauer Hütte", track.title)
        assertEquals(9, (track.geoJson as LineString).coordinates.size)
        assertNull(oa.communityX().gpx().importGPX("<gpx/>".toByteArray()).sync())
        assertNull(oa.communityX().gpx().exportGPX("2003").sync())
    }

    @Test
    fun purchasesAreValidOnlyWhenTheStoreConfirmedThem() {
        login()
        assertEquals(false, oa.inAppPurchases().validatePurchase("pro", "o-1", "t-1", "pro", true).sync()!!.data)
        // confirmedPurchases is state on the server, and adding t-1 to it turns the same
        // validatePurchase call from false to true.
        ContentServices.confirmedPurchases(server).add("t-1")
        assertEquals(true, oa.inAppPurchases().validatePurchase("pro", "o-1", "t-1", "pro", true).sync()!!.data)
        assertEquals("Bring your routes along", oa.communityX().incentives().viewRangerBanner().sync()!!.data!!.title)
    }
}
