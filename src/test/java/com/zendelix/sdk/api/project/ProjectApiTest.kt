/*
 * Checks project-wide lookups of the `oa` client: the discover page, content types, project
 * baskets, map configuration and styles, CMS settings and portal URLs. It also covers category
 * trees, avalanche reports, weather forecasts and platform data. Each call is made with sync() and
 * compared with known server data; some calls pass `fresh` options, others use the defaults.
 */
package com.zendelix.sdk.api.project

import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.standin.StandInApiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectApiTest : StandInApiTest() {

    @Test
    fun discoverPageContentTypesAndProjectLists() {
        val page = oa.project().discoverPage(fresh).sync()!!
        assertEquals("Lindtal", page.title)
        assertEquals(listOf("2001", "2002", "2012"), page.featured.map { it.id })
        assertEquals(listOf("tour", "poi", "hut", "lodging", "condition", "facility"), oa.project().contentTypes(fresh).sync()!!.map { it.name })
        // Selection.from maps a selection name to its value and gives null for a name it does not
        // know, as "newest" shows below.
        val recommended = ProjectBasketsQuery.builder().selection(ProjectBasketsQuery.Selection.from("recommended")).build()
        val baskets = oa.project().loadBaskets(recommended, fresh).sync()!!
        assertEquals(listOf("Lindtal highlights"), baskets.map { it.title })
        // The basket's items come back in their stored order.
        assertEquals(listOf("2001", "2002", "2003"), baskets.single().items.map { it.id })
        assertNull(ProjectBasketsQuery.Selection.from("newest"))
    }

    @Test
    fun mapConfigurationSettingsAndPortalUrls() {
        val configuration = oa.projectX().mapConfiguration(fresh).sync()!!
        // single() fails the test unless exactly one base map is configured.
        val styles = configuration.baseMaps.single().styles
        assertEquals(listOf("Summer", "Winter"), styles.map { it.title })
        // Style URLs point over https at the host of the server the test runs against.
        assertTrue(styles[0].url.startsWith("https://" + server.host() + "/map/style/"))
        // The style is fetched through the client's own HTTP call and read whole; use closes the
        // stream afterwards.
        val style = oa.util().inputStream(okhttp3.Request.Builder().url(styles[1].url).build()).sync()!!.use { String(it.readBytes()) }
        assertTrue(style.contains("\"version\":8") && style.contains("\"name\":\"winter\""))
        assertEquals(listOf(com.zendelix.sdk.objects.project.CmsProjectSettings.PointOfSale.PRO), oa.projectX().cmsProjectSettings().sync()!!.pointsOfSale)
        assertTrue(oa.projectX().portalPageUrl(ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS).endsWith("/alpportal/en/terms-and-conditions.html?key=MOUNTNPASS-LOCAL&proj=api-mountnpass"))
        // logged out: the 3D flight carries no token
        assertTrue(oa.projectX().flight3DUrl("2001", true).sync()!!.contains("/flight3d/2001?"))
    }

    @Test
    fun categoryTreesAndAvalancheReports() {
        val trees = oa.category().loadTrees(listOf(OoiType.POI, OoiType.TOUR), fresh).sync()!!
        assertEquals(listOf("cat-pois", "cat-tours"), trees.map { it.id })
        // An empty type list gives an empty list, not null.
        assertEquals(emptyList<Any>(), oa.category().loadTrees(emptyList()).sync())
        val reports = oa.avalancheReport().loadAvalancheReports(AvalancheReportQuery.builder().build(), fresh).sync()!!
        assertEquals(listOf("Lindtal north", "Lindtal south"), reports.map { it.title })
        // With page size 1, the first page holds only the snippet 2013.
        val pager = oa.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery.builder().build(), fresh).pager(1)
        assertEquals(listOf("2013"), pager.next()!!.sync()!!.map { it.id })
    }

    @Test
    fun weatherAtAnObjectsPlace() {
        val valley = oa.weather().loadForecast("2001", fresh).sync()!!
        val summit = oa.weather().loadForecast("2004", fresh).sync()!!
        assertEquals(10, valley.days.size)
        // 1436 m higher: 9 K colder
        assertEquals(valley.days[0].forecast.temperature.high - 9, summit.days[0].forecast.temperature.high, 1.0)
        // An id with no object gives null instead of a forecast.
        assertNull(oa.weather().loadForecast("9999", fresh).sync())
    }

    @Test
    fun platformData() {
        val platform = oa.platformData()
        // The category cat-hiking has a single tag group, whose tag names are checked in order.
        assertEquals(listOf("familyFriendly", "summitTour"), platform.loadTags("cat-hiking").sync()!!.single().tags.map { it.name })
        assertEquals(listOf(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT, ResolvableView.BELAY_BLOCK_EDIT),
            platform.loadResolvableViews("cat-mountaineering").sync())
        assertEquals(listOf("Wooden pole", "Metal pole"), platform.loadPoles().sync()!!.map { it.title })
        assertEquals(2, platform.loadFootings().sync()!!.size)
        assertEquals(listOf("cat-hiking", "cat-mountaineering"), platform.loadFavoredSports().sync()!!.map { it.id })
        // Every waypoint icon URL uses https.
        assertTrue(platform.loadWaypointIcons().sync()!!.all { it.url.startsWith("https://") })
        assertEquals("Trail grades", platform.lookupKnowledgePageSnippet("difficulty", fresh).sync()!!.title)
        // An unknown knowledge page key gives null.
        assertNull(platform.lookupKnowledgePageSnippet("nothing").sync())
        // Converting the same location twice gives the same value, while moving 0.0001 degrees
        // north gives a different one, so the conversion follows the location.
        val here = platform.convertCoordinate(ApiLocation(47.49, 11.06)).sync()!!.single().value
        assertEquals(here, platform.convertCoordinate(ApiLocation(47.49, 11.06)).sync()!!.single().value)
        assertTrue(here != platform.convertCoordinate(ApiLocation(47.4901, 11.06)).sync()!!.single().value)
        // 0xff112233 exceeds Int.MAX_VALUE, so the literal is a Long, and toInt wraps it to a
        // negative Int with the same 32 bits; the URL still carries those bits as the hex text
        // ff112233.
        val icon = platform.iconFontIconUrl(IconFontIconQuery.builder().name("mountain").color(0xff112233.toInt()).densityString("xhdpi").build())
        assertTrue(icon.contains("/platformdata/icons/mountain.png?") && icon.contains("color=ff112233"))
    }
}
