/*
 * Parses hand-written JSON into OoiDetailed with Jackson and checks what OoiDetailedUtils reads
 * from it. It covers id lists built from arrays of strings or of objects, empty lists for missing
 * or non-array relations, the booking link, the website and the images. One shared tour carries
 * mixed and malformed entries, so each getter meets its edge cases in the same object.
 */
package com.zendelix.showcase.content.verbose

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The relations of a detailed object as the server sends them (ids or objects with an id). */
class OoiDetailedUtilsTest {

    /**
     * Unknown properties are ignored, so the JSON may carry fields that OoiDetailed does not
     * declare.
     */
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private fun read(json: String): OoiDetailed = mapper.readValue(json, OoiDetailed::class.java)

    /**
     * restStops mixes a string id, an empty string, an object without an id and an object with an
     * id. relatedOois is a string rather than a list.
     */
    private val tour = read(
        """
        {"id": "t1", "type": "tour", "title": "Ridge walk",
         "stages": [{"id": "s1", "title": "Day 1"}, {"id": "s2"}],
         "restStops": ["h1", "", {"title": "no id"}, {"id": "h2"}],
         "relatedOois": "not a list",
         "website": "https://example.org/ridge",
         "booking": {"url": "https://book.example.org/t1", "provider": "Hut booking"},
         "literature": [{"id": "b1"}],
         "images": [{"type": "image", "id": "i1"}, {"type": "image", "title": "no id"}]}
        """
    )

    @Test
    fun readsIdsFromListsOfIdsAndOfObjectsSkippingEmptyOnes() {
        assertEquals(listOf("s1", "s2"), OoiDetailedUtils.getStages(tour))
        // From ["h1", "", {title}, {id: h2}], the empty string and the object without an id are
        // skipped, giving [h1, h2].
        assertEquals(listOf("h1", "h2"), OoiDetailedUtils.getRestStops(tour))
        assertEquals(listOf("b1"), OoiDetailedUtils.getLiteratureIds(tour))
    }

    @Test
    fun missingOrWronglyTypedRelationsGiveEmptyLists() {
        // relatedOois is a string in the JSON, and accessTours and partOfTours are absent. Each of
        // the three gives an empty list rather than null or an exception.
        assertTrue(OoiDetailedUtils.getRelatedOois(tour).isEmpty())
        assertTrue(OoiDetailedUtils.getAccessTours(tour).isEmpty())
        assertTrue(OoiDetailedUtils.getPartOfTours(tour).isEmpty())
    }

    @Test
    fun bookingWebsiteAndImages() {
        // The booking link is a pair: first is the url, second is the provider name.
        val booking = OoiDetailedUtils.getBookingLink(tour)!!
        assertEquals("https://book.example.org/t1", booking.first)
        assertEquals("Hut booking", booking.second)
        assertEquals("https://example.org/ridge", OoiDetailedUtils.getWebsiteUrl(tour))
        // The image without an id is left out.
        assertEquals(listOf("i1"), OoiDetailedUtils.getImages(tour).map { it.id })
    }

    @Test
    fun anOrganizationsWebsiteIsItsHomepage() {
        val organization = read(
            """{"id": "o1", "type": "organization", "title": "Club", "website": "https://other.example.org",
                "contact": {"homepage": "https://club.example.org"}}"""
        )
        // For an organization, contact.homepage is returned even though the object has its own
        // website field.
        assertEquals("https://club.example.org", OoiDetailedUtils.getWebsiteUrl(organization))
        val poi = read("""{"id": "p1", "type": "poi", "title": "Chapel"}""")
        assertNull(OoiDetailedUtils.getBookingLink(poi))
        // A poi with neither booking nor website fields gives null from both getters.
        assertNull(OoiDetailedUtils.getWebsiteUrl(poi))
    }
}
