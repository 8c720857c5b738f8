/*
 * Checks how SuggestionFilter.resolveDataSource applies a filter-panel suggestion. On a
 * FilterDataSource it sets or drops the suggestion's "category" parameter, so the server does the
 * filtering. On any other source, here an IdListDataSource, an active suggestion keeps only the
 * given matching ids. An inactive one hands back the original source object itself. Results are
 * read through ids, which loads one uncached page from the StandInServer.
 */
package com.zendelix.showcase.search.filter

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A filter-panel suggestion applied to the list it was opened on. */
@RunWith(RobolectricTestRunner::class)
class SuggestionFilterTest {

    private val server = StandInServer.start()
    private val oa = OAX(RuntimeEnvironment.getApplication())
    /**
     * DONT_CACHE makes every load ask the server, so an earlier result cannot answer a later
     * query.
     */
    private val fresh = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    @Before
    fun setUp() = server.reset()

    private fun ids(source: OoiDataSource): List<String> {
        var pager: Pager<OoiSnippet>? = null
        // The callback must have run by the time load returns, or pager!! below throws.
        source.load(oa, 25, fresh) { p: Pager<OoiSnippet>? -> pager = p }
        // Reads only the first page of up to 25; a null page gives an empty list.
        return pager!!.next()?.sync().orEmpty().map { it.id }
    }

    private fun suggestion(active: Boolean) = FilterSuggestion.builder().title("Mountaineering").isActive(active)
        .parameters(listOf(Parameter.builder().name("category").value("cat-mountaineering").build())).build()

    @Test
    fun onASearchTheSuggestionSetsOrDropsItsParameters() {
        val tours = FilterDataSource(FilterQueryX.builder().type(SearchType.TOUR).build())
        val narrowed = SuggestionFilter(suggestion(true), null, emptyList()).resolveDataSource(tours)
        assertEquals(listOf("2002"), ids(narrowed))
        // Applied to the narrowed source, the inactive suggestion drops the parameter again, so
        // 2001 returns.
        val widened = SuggestionFilter(suggestion(false), null, emptyList()).resolveDataSource(narrowed)
        assertEquals(listOf("2001", "2002"), ids(widened))
    }

    @Test
    fun onAnyOtherListItKeepsTheMatchingObjectsOrGoesBackToTheOriginal() {
        val original = IdListDataSource(listOf("2001", "2002", "2003"))
        // The active suggestion cuts the original's three ids down to the matching 2002.
        val active = SuggestionFilter(suggestion(true), original, listOf("2002")).resolveDataSource(original)
        assertEquals(listOf("2002"), ids(active))
        // assertSame: the inactive suggestion returns the very original instance, not an equal
        // copy.
        assertSame(original, SuggestionFilter(suggestion(false), original, listOf("2002")).resolveDataSource(active))
        assertTrue(SuggestionFilter(null, original, emptyList()).isEmpty())
    }
}
