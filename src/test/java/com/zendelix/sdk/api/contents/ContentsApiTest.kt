/*
 * Checks the contents API of the `oa` client inherited from StandInApiTest against known server
 * data. It covers objects loaded by id as snippets or in full, null for unknown ids and failed
 * requests, a caller-supplied object cache, related content in pages, and content listed by owner.
 * Each call is blocked on with sync(), and its result is compared with expected ids or fields;
 * `fresh` is the caching options passed along.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.OAX
import com.zendelix.sdk.ObjectCacheDataSource
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.api.community.ToursContentQuery
import com.zendelix.sdk.api.community.AuthorsContentQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.standin.StandInApiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentsApiTest : StandInApiTest() {

    @Test
    fun objectsByIdComeInTheOrderAskedAsSnippetsOrInFull() {
        // The unknown id 9999 is dropped, and the other three come back in the order asked, not
        // sorted by id.
        val snippets = oa.contents().loadOoiSnippets(listOf("2003", "2001", "9999", "2012"), fresh).sync()!!
        assertEquals(listOf("2003", "2001", "2012"), snippets.map { it.id })
        // Index 1 is id 2001, which is a tour, so the cast to TourSnippet holds and exposes the
        // elevation metrics.
        assertEquals(OoiType.TOUR, snippets[1].type)
        assertEquals(581, (snippets[1] as TourSnippet).metrics.elevation.ascent)

        // Passing the type with the id asks for the full object; the cast throws if anything but a
        // Tour comes back.
        val tour = oa.contents().loadOoi("2002", OoiType.TOUR, fresh).sync() as Tour
        assertEquals("Rotkar via Feldalm", tour.title)
        assertTrue(tour.geoJson != null && !tour.texts.long.isNullOrEmpty())
        assertEquals(listOf("1002"), oa.contents().loadUsers(listOf("1002")).sync()!!.map { it.id })
        // more ids than one block holds go out in several requests and come back in one list
        val many = List(60) { if (it % 2 == 0) "2001" else "2003" }
        // The result equals the 60-id input, so repeated ids come back once for each time they
        // were asked.
        assertEquals(many, oa.contents().loadOoiSnippets(many, fresh).sync()!!.map { it.id })
    }

    @Test
    fun unknownIdsAndFailuresGiveNull() {
        assertNull(oa.contents().loadOoi("9999", null, fresh).sync())
        // An empty id list gives an empty list rather than null.
        assertEquals(emptyList<Any>(), oa.contents().loadOoiSnippets(emptyList(), fresh).sync())
        // newBuilder copies the current configuration, so only the API key differs from `oa`.
        val wrongKey = OAX(RuntimeEnvironment.getApplication(), oa.configuration.newBuilder().apiKey("WRONG").build())
        // A rejected request gives null, not an empty list, which is how a failure differs from
        // finding nothing.
        assertNull(wrongKey.contents().loadOoiSnippets(listOf("2001"), fresh).sync())
        // a local (non-numeric) id is never asked for remotely
        assertNull(oa.contents().related().findIds(RelatedQuery.builder().id("local-1").build()).sync())
    }

    @Test
    fun objectsOfTheSameVersionComeFromTheObjectCache() {
        val stored = mutableMapOf<String, ObjectCacheDataSource.Object>()
        // Answers only for an id whose stored timestamp equals the one asked for, so a changed
        // version counts as a miss and is fetched again.
        val cache = object : ObjectCacheDataSource {
            override fun cacheObjects(cacheObjects: List<ObjectCacheDataSource.Object>, options: CachingOptions?) =
                cacheObjects.forEach { stored[(it.data as OoiDetailed).id] = it }

            override fun loadObjects(ids: List<ObjectCacheDataSource.Id>, options: CachingOptions?) =
                ids.mapNotNull { id -> stored[id.id]?.takeIf { it.timestamp == id.timestamp } }
        }
        val cached = OAX(RuntimeEnvironment.getApplication(), oa.configuration.newBuilder().objectCacheDataSource(cache).build())
        // The first load misses the cache, fetches from the server and hands the result to
        // cacheObjects, which fills `stored`.
        assertEquals("Rotkar via Feldalm", cached.contents().loadOoi("2002", null, fresh).sync()!!.title)
        assertEquals("2024-06-11T07:30:00Z", stored["2002"]!!.timestamp)
        // the cache's copy of this version is taken, not the server's
        stored["2002"] = ObjectCacheDataSource.Object((stored["2002"]!!.data as Tour).newBuilder().title("Cached").build(), "2024-06-11T07:30:00Z")
        // 2002 is served by the altered cache entry, while 2001, never cached, comes from the
        // server; the order still follows the ids asked.
        assertEquals(listOf("Cached", "Kargsee and Kargauer Hütte"), cached.contents().loadOois(listOf("2002", "2001"), fresh).sync()!!.map { it.title })
        // another version is loaded again
        stored["2002"] = ObjectCacheDataSource.Object(stored["2002"]!!.data, "2020-01-01T00:00:00Z")
        assertEquals("Rotkar via Feldalm", cached.contents().loadOoi("2002", null, fresh).sync()!!.title)
    }

    @Test
    fun relatedContentIsPagedByType() {
        val query = RelatedQuery.builder().id("2002").types(RelatedQuery.Type.CONDITIONS, RelatedQuery.Type.COMMENTS).build()
        val ids = oa.contents().related().findIds(query, fresh).sync()!!
        assertEquals(listOf("2008", "2011"), ids.ids)
        assertEquals(2, ids.totalCount)
        // pager(1) pages one object at a time, so the two related objects take two next() calls.
        val pager = oa.contents().related().findOois(query, fresh).pager(1)
        assertEquals(listOf("2008"), pager.next()!!.sync()!!.map { it.id })
        val second = pager.next()!!.sync()!!
        assertEquals(listOf("2011"), second.map { it.id })
        // Asking for the conditions type alone, with default caching, leaves the condition as the
        // single result.
        val conditions = oa.contents().related().findOois(RelatedQuery.builder().id("2002").type(RelatedQuery.Type.CONDITIONS).build()).sync()!!
        assertTrue(conditions.single() is Condition)
    }

    @Test
    fun contentOfAnOwner() {
        val tours = oa.community().loadTourSnippets(ToursContentQuery.builder().organizationId("501").build(), fresh).sync()!!
        assertEquals(listOf("2001", "2002"), tours.map { it.id })
        val authors = oa.community().loadIds(AuthorsContentQuery.builder().organizationId("501").build(), fresh).sync()!!
        assertEquals(listOf("1001", "1002"), authors.ids)
        // Lists by user id instead of organization id, here the baskets of user 1001.
        val anna = oa.community().loadIds(com.zendelix.sdk.api.community.BasketsContentQuery.builder().userId("1001").build(), fresh).sync()!!
        assertEquals(listOf("2016"), anna.ids)
    }
}
