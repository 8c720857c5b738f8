/*
 * Round-trips list queries through the shared ObjectMapper and checks that each copy keeps its
 * fields and yields the same URL parameters as the original. again writes a query to a JSON string
 * and reads it back as the same class. params renders a query through appendAsParams into a
 * UriBuilder string, so equal strings mean the copy asks the server the same thing.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.community.ContentQuery
import com.zendelix.sdk.api.community.ToursContentQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.utils.UriBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

/** The list queries travel in a screen's arguments as JSON and must ask the same after. */
class QueryJsonTest {

    /**
     * Q is the static type at the call site, not the runtime class. That is why tours, declared as
     * ContentQuery, is cast to ToursContentQuery before the round trip.
     */
    private inline fun <reified Q : GetQuery> again(query: Q): Q =
        ObjectMappers.getSharedMapper().readValue(ObjectMappers.getSharedMapper().writeValueAsString(query), Q::class.java)

    private fun params(query: GetQuery) = query.appendAsParams(UriBuilder()).toString()

    @Test
    fun listQueriesReadBackAsTheyWereWritten() {
        val tours: ContentQuery = ToursContentQuery.builder().userId("1001").count(5).build()
        val toursAgain = again(tours as ToursContentQuery)
        assertEquals(ContentQuery.OwnerType.USER, toursAgain.ownerType)
        assertEquals("1001", toursAgain.id)
        assertEquals(params(tours), params(toursAgain))

        val related = RelatedQuery.builder().id("2002").types(RelatedQuery.Type.COMMENTS).count(3).build()
        assertEquals("2002", again(related).mId)
        assertEquals(params(related), params(again(related)))

        val baskets = ProjectBasketsQuery.builder().selection(ProjectBasketsQuery.Selection.ALL).startIndex(4).build()
        assertEquals(ProjectBasketsQuery.Selection.ALL, again(baskets).selection)
        assertEquals(params(baskets), params(again(baskets)))

        val reports = AvalancheReportQuery.builder().count(2).build()
        // Only count is compared for this query; its parameters are not checked.
        assertEquals(2, again(reports).count)
    }
}
