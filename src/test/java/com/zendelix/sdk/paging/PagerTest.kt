/*
 * Checks Pager over fake providers. The id provider records each (count, startIndex) call and
 * serves slices of twelve ids with a total count of 12. The data provider turns ids into items.
 * Requests built by RequestFactory run once with sync, then page through pager(n) until next
 * returns null.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PagerTest {

    private class Item(private val id: String) : Identifiable {
        override fun getId() = id
    }

    private val ids = (1..12).map { it.toString() }
    private val idCalls = mutableListOf<Pair<Int, Int>>()

    private val idProvider = Pager.IdProvider<IdListResponse> { count, startIndex ->
        idCalls.add(count to startIndex)
        RequestFactory.createResultRequest(object : IdListResponse {
            // drop then take gives a slice, which is shorter or empty past the end of the list.
            override val ids = this@PagerTest.ids.drop(startIndex).take(count)
            override val totalCount = 12
        })
    }

    private val dataProvider = Pager.DataProvider<Item> { ids -> RequestFactory.createResultRequest(ids.map { Item(it) }) }

    /**
     * The extension asserts that the page exists and loads, then returns the item ids.
     */
    private fun BaseRequest<List<Item>>?.ids() = this!!.sync()!!.map { it.id }

    @Test
    fun aPagedRequestLoadsItsIdsFromTheStartAndPagesUpToItsCount() {
        val request = RequestFactory.createChainedPagerRequest(7, dataProvider, idProvider)
        assertEquals(ids.take(7), request.sync()!!.map { it.id })
        // Running the request asks for its 7 ids once, starting at 0.
        assertEquals(listOf(7 to 0), idCalls)

        val pager = request.pager(3)
        assertEquals(listOf("1", "2", "3"), pager.next().ids())
        assertEquals(listOf("4", "5", "6"), pager.next().ids())
        // Pages of 3 over 7 ids give 3, 3 and 1 items, and then null.
        assertEquals(listOf("7"), pager.next().ids())
        assertNull(pager.next())
        // totalCount comes from the id provider's 12, not from the 7 the request was capped at.
        assertEquals(12, pager.totalCount)
    }

    @Test
    fun aPagerOverAFixedIdListStopsAtItsEnd() {
        // Over a fixed list of 5 ids, page size 4 gives 4, then 1, then null, and the total is the
        // list's size.
        val pager = RequestFactory.createPagerRequest(ids.take(5), RequestFactory.createResultRequest(emptyList()), dataProvider).pager(4)
        assertEquals(listOf("1", "2", "3", "4"), pager.next().ids())
        assertEquals(listOf("5"), pager.next().ids())
        assertNull(pager.next())
        assertEquals(5, pager.totalCount)
    }
}
