package com.zendelix.showcase.content.snippet.datasource

import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.community.ToursContentQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.paging.Pager
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The list sources: carried in a Bundle whole, and yielding the objects of their list page by page. */
@RunWith(RobolectricTestRunner::class)
class OoiDataSourceTest {

    private val server = StandInServer.start()
    private val oa = OAX(RuntimeEnvironment.getApplication())
    /**
     * The DONT_CACHE policy is passed to every load in pages().
     */
    private val fresh = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    @Before
    fun setUp() = server.reset()

    /**
     * Marshals a source to raw bytes. Comparing the bytes of the original and the round-tripped
     * source checks every field written, not only those the test reads through getters.
     */
    private fun bytes(source: OoiDataSource): ByteArray {
        val parcel = Parcel.obtain()
        source.writeToParcel(parcel, 0)
        return parcel.marshall().also { parcel.recycle() }
    }

    /**
     * setDataPosition(0) rewinds the parcel after writing. Without it, CREATOR would start reading
     * at the end of the written data.
     */
    private fun roundTrip(source: OoiDataSource): OoiDataSource {
        val parcel = Parcel.obtain()
        source.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return OoiDataSource.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * Calls load, keeps the pager handed to the callback, then calls next().sync() until it
     * returns null, collecting each page's ids. pager!! expects the callback to run before load
     * returns; if it ran later, pager would still be null and the test would throw.
     */
    private fun pages(source: OoiDataSource, pageSize: Int): List<List<String>> {
        var pager: Pager<OoiSnippet>? = null
        source.load(oa, pageSize, fresh) { p: Pager<OoiSnippet>? -> pager = p }
        val pages = mutableListOf<List<String>>()
        while (true) {
            // A null page ends the loop. An empty page is still added, which is why the no-match
            // check below filters out empty pages.
            val page = pager!!.next()?.sync() ?: break
            pages += page.map { it.id }
        }
        return pages
    }

    @Test
    fun everyKindTravelsWithItsKindLimitAndQuery() {
        // One source of each kind. IdListDataSource gets limit 1, so a limit that has been set
        // must survive the parcel too.
        val sources = listOf(
            FilterDataSource(FilterQueryX.builder().type(SearchType.TOUR).query("lake").category("cat-tours").build()),
            IdListDataSource(listOf("2001", "2003")).also { it.limit = 1 },
            StringDataSource("default"),
            ContentQueryDataSource(ToursContentQuery.builder().userId("u1").count(5).build()),
            RelatedQueryDataSource(RelatedQuery.builder().id("2002").type(RelatedQuery.Type.CONDITIONS).count(3).build()),
            RepositoryQueryDataSource(BasketsRepositoryQuery.builder().excludeIds("recently_viewed").count(7).build()),
            FlagsDataSource(true, false),
            AvalancheReportDataSource(AvalancheReportQuery.builder().count(4).build()),
            ProjectBasketsDataSource(ProjectBasketsQuery.builder().count(6).build()),
        )
        for (source in sources) {
            val back = roundTrip(source)
            assertSame(source.javaClass, back.javaClass)
            assertEquals(source.type, back.type)
            assertEquals(source.limit, back.limit)
            // the same kind, limit and payload write the same bytes
            assertArrayEquals(source.javaClass.simpleName, bytes(source), bytes(back))
        }
        // a query of a GET request keeps its values (they live only in its parameters)
        val related = roundTrip(RelatedQueryDataSource(RelatedQuery.builder().id("2002").count(3).build()))
        // The marshalled bytes are read as text and searched for 2002, which checks that the id
        // survived inside the query.
        assertTrue(String(bytes(related)).contains("2002"))
    }

    @Test
    fun filterSourceYieldsTheToursPageByPage() {
        val tours = FilterDataSource(FilterQueryX.builder().type(SearchType.TOUR).build())
        // Page size 1 over the tours 2001 and 2002 gives two pages of one id each. Page size 25
        // gives both in a single page.
        assertEquals(listOf(listOf("2001"), listOf("2002")), pages(tours, 1))
        // after travelling in a Bundle the same list comes back
        assertEquals(listOf(listOf("2001", "2002")), pages(roundTrip(tours), 25))
        // a filter nothing matches gives no page
        val none = FilterDataSource(FilterQueryX.builder().query("no-such-place-xyz").build())
        // The assertion holds whether the pager returns an empty page or no page at all.
        assertEquals(emptyList<List<String>>(), pages(none, 25).filter { it.isNotEmpty() })
    }

    @Test
    fun idListKeepsItsOrderAndLimit() {
        val ids = IdListDataSource(listOf("2003", "2001", "2002"))
        // Three ids at page size 2 split into [2003, 2001] and [2002], kept in the given order
        // rather than sorted.
        assertEquals(listOf(listOf("2003", "2001"), listOf("2002")), pages(ids, 2))
        ids.limit = 2
        // With limit 2 the third id is dropped, even though a page of 25 could hold all three.
        assertEquals(listOf(listOf("2003", "2001")), pages(ids, 25))
    }

    @Test
    fun relatedSourceAsksForTheObjectsRelations() {
        val related = RelatedQueryDataSource(RelatedQuery.builder().id("2002").type(RelatedQuery.Type.CONDITIONS).build())
        // The source is round-tripped first, so both its id and its relation type must survive the
        // parcel for 2008 to come back.
        assertEquals(listOf("2008"), pages(roundTrip(related), 25).flatten())
        // an object without relations of that kind
        val none = RelatedQueryDataSource(RelatedQuery.builder().id("2001").type(RelatedQuery.Type.CONDITIONS).build())
        assertTrue(pages(none, 25).flatten().isEmpty())
    }
}
