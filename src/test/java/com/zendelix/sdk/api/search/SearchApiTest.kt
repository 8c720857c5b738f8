/*
 * Checks filtering, filter query serialisation, type-ahead suggestions and regions in view. Filter
 * results are ids with a total count, which can be paged with count and startIndex. The two
 * requesters deliver results to a Collector listener through the main looper, so `await` idles
 * that looper until something arrives.
 */
package com.zendelix.sdk.api.search

import android.os.Looper
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.RegionsRequester
import com.zendelix.sdk.utils.TypeAheadRequester
import com.zendelix.standin.StandInApiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchApiTest : StandInApiTest() {

    /** Collects what a requester hands its listener. */
    private class Collector<R> : ContinuousRequester.Listener<R> {
        /**
         * Holds every update in arrival order, null ones included.
         */
        val updates = mutableListOf<R?>()
        var errors = 0
        override fun onUpdate(update: R?) { updates.add(update) }
        override fun onError() { errors++ }
    }

    /**
     * Polls for up to 60 seconds, running main-looper tasks each round, and returns at the first
     * update or error; on timeout it simply returns, so the assertions that follow fail.
     */
    private fun <T> await(collector: Collector<T>) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (collector.updates.isNotEmpty() || collector.errors > 0) return
            Thread.sleep(20)
        }
    }

    @Test
    fun filterFindsByTypeCategoryTextAndAreaInPages() {
        val filter = oa.filterX()
        val tours = FilterQueryX.builder().type(SearchType.TOUR).build()
        assertEquals(listOf("2001", "2002"), filter.findIds(tours, fresh).sync()!!.ids)
        // Asking for count 1 from startIndex 1 gives the second of the two tours, while totalCount
        // still counts both.
        val page = filter.findIds(tours.newBuilder().count(1).startIndex(1).build(), fresh).sync()!!
        assertEquals(listOf("2002"), page.ids)
        assertEquals(2, page.totalCount)
        // "Tours" holds Hiking and Mountaineering
        assertEquals(listOf("2002"), filter.findIds(tours.newBuilder().category("cat-mountaineering").build(), fresh).sync()!!.ids)
        // Filtering by the parent category cat-tours matches the tours of both child categories.
        assertEquals(2, filter.findIds(tours.newBuilder().category("cat-tours").build(), fresh).sync()!!.ids.size)
        // The text and the bounding box both have to match.
        val lake = FilterQueryX.builder().query("kargsee").boundingBox(BoundingBox(47.42, 11.07, 47.43, 11.09)).build()
        assertEquals(listOf("2003"), filter.findIds(lake, fresh).sync()!!.ids)
        // a parameter the server cannot read fails the request: no ids rather than wrong ones
        assertEquals(null, filter.findIds(tours.newBuilder().set("area", "north,of,the,alps").build(), fresh).sync())
        // Filter settings for tours come back in a fixed order, with metric quantities.
        assertEquals(listOf("length", "ascent", "difficulty"),
            filter.loadFilterSettings(FilterType.TOUR, null, FilterQuery.QuantityFormat.METRIC).sync()!!.map { it.name })
    }

    @Test
    fun filterQueryKeepsItsParametersThroughJsonAndNewBuilder() {
        val query = FilterQueryX.builder().types(setOf(SearchType.HUT, SearchType.POI)).region("2100")
            .boundingBox(BoundingBox(47.4, 11.0, 47.5, 11.1)).query("see").build()
        // Writing the query to JSON and reading it back with the shared mapper must keep the
        // types, regions and bounding box.
        val json = ObjectMappers.getSharedMapper().writeValueAsString(query)
        val read = ObjectMappers.getSharedMapper().readValue(json, FilterQueryX::class.java)
        assertEquals(setOf(SearchType.HUT, SearchType.POI), read.types)
        // The single region given to the builder is read back as the regions set.
        assertEquals(setOf("2100"), read.regions)
        assertEquals(47.5, read.boundingBox.northEast.latitude, 0.0)
        // query(null) removes the text, and addMultiValueParameterValue adds to the regions
        // instead of replacing them, so 2100 and 2200 are both present.
        val withoutText = read.newBuilder().query(null).addMultiValueParameterValue("regions", "2200").build()
        assertEquals(null, withoutText.query)
        assertEquals(setOf("2100", "2200"), withoutText.regions)
        // Types left unset read as null, not as an empty set.
        assertEquals(null, FilterQueryX.builder().build().types)
    }

    @Test
    fun suggestionsByPrefixNearestFirst() {
        val requester = TypeAheadRequester(oa.search())
        val near = Collector<List<Suggestion>?>()
        // near the Rotkar, the peak comes before the tour that starts far below
        val query = SuggestQuery.builder().types(setOf(Suggestion.Type.POI, Suggestion.Type.TOUR, Suggestion.Type.LOCATION))
            .query("rot").location(47.49, 11.06).count(5).build()
        // query returns true when the request was sent; the listener receives the result later.
        assertTrue(requester.query(query, near))
        await(near)
        val suggestions = near.updates.single()!!
        assertEquals(listOf("2004", "2002"), suggestions.filterIsInstance<OoiSuggestion>().map { it.id })
        // The built query still holds its types and location after being sent.
        assertEquals(setOf(Suggestion.Type.POI, Suggestion.Type.TOUR, Suggestion.Type.LOCATION), query.types)
        assertEquals(47.49, query.latitude!!, 0.0)
        // places and the text itself
        val kar = oa.search().suggest(SuggestQuery.builder().query("Kar").build()).sync()!!
        // The typed text itself comes first, as a SEARCH suggestion.
        assertEquals(Suggestion.Type.SEARCH, kar.first().type)
        assertTrue(kar.any { it.type == Suggestion.Type.LOCATION && it.title == "Kargau" })
        // no text: nothing is asked
        assertFalse(requester.query(SuggestQuery.builder().query(" ").build(), near))
    }

    @Test
    fun regionsInViewAskedOnlyWhenTheViewMovedEnough() {
        val requester = RegionsRequester(oa.search())
        val collector = Collector<List<GeoRegion>>()
        val view = RegionsQuery.builder().boundingBox(BoundingBox(47.40, 11.00, 47.45, 11.05)).build()
        // The predicate holds only while `last` is null. The first call therefore asks and returns
        // true, and once a result is in, the same view asks no more and query returns false.
        assertTrue(requester.query(view, { last -> last == null }, collector))
        await(collector)
        assertEquals(listOf("Lindtal"), collector.updates.single()!!.map { it.title })
        assertFalse(requester.query(view, { last -> last == null }, collector))
        val elsewhere = oa.search().regions(RegionsQuery.builder().boundingBox(BoundingBox(48.0, 12.0, 48.1, 12.1)).build()).sync()!!
        // A box with no region gives an empty list rather than null.
        assertTrue(elsewhere.isEmpty())
    }
}
