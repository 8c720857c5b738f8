/*
 * Reads the content seed file with Jackson, maps its entries onto the SDK's object classes, and
 * writes them back to compare with the seed. assertWritten walks the expected tree recursively: it
 * compares object fields and array items by path, numbers as doubles, and other leaves by
 * equality. Extra fields in the written JSON therefore pass. Further tests pick the snippet class
 * from the "type" field, read category trees and content types, and round-trip a suggestion
 * through its abstract base type.
 */
package com.zendelix.sdk.objects

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.AscentDescent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The seed data of the content stand-in read through the objects' Jackson mapping and back. */
class ContentsJsonTest {

    /**
     * Seed fields that no class maps are skipped instead of failing the read.
     */
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    /**
     * The path is relative to the working directory the tests run in.
     */
    private val seed: JsonNode = mapper.readTree(File("stubs/data/contents.json"))
    /**
     * Kotlin's first throws if no seed entry has the id, so a typo fails the test at once.
     */
    private fun content(id: String): JsonNode = seed["contents"].first { it["id"].asText() == id }

    /** Every value of the seed comes back at the same place; absent values may be written as null. */
    private fun assertWritten(expected: JsonNode, actual: JsonNode?, path: String) {
        when {
            // A field missing from the written JSON gives a null actual value, so its leaf
            // comparison then fails.
            expected.isObject -> expected.fields().forEach { (k, v) -> assertWritten(v, actual?.get(k), "$path.$k") }
            expected.isArray -> {
                // Array sizes must match exactly; a null actual value gives a null size and fails
                // too.
                assertEquals(path, expected.size(), actual?.size())
                expected.forEachIndexed { i, v -> assertWritten(v, actual!![i], "$path[$i]") }
            }
            // Comparing as doubles with a 1e-9 tolerance lets a value written as 4.0 match a seed
            // value of 4.
            expected.isNumber -> assertEquals(path, expected.asDouble(), actual!!.asDouble(), 1e-9)
            else -> assertEquals(path, expected, actual)
        }
    }

    @Test
    fun verboseObjectsReadAsTheirTypeAndWriteBackTheSameJson() {
        // Every entry is read as OoiDetailed, and its "type" field picks the concrete class.
        val all = seed["contents"].map { mapper.treeToValue(it, OoiDetailed::class.java) }
        // This fixes the seed at 37 entries in this order (19 listed types, 13 knowledgePages, 5
        // more). The casts below rely on it: index 0 is a tour, 9 a lodging and 10 a condition.
        assertEquals(listOf("tour", "tour", "knowledgePage", "knowledgePage", "poi", "poi", "poi", "hut", "facility", "lodging", "condition", "facility", "image", "image", "comment", "basket", "basket",
            "avalancheReport", "avalancheReport") + List(13) { "knowledgePage" } + listOf("region", "organization", "user", "user", "user"), all.map { it.type.mRawValue })
        // Each object's id labels the assertion path, so a failure names the entry and the field.
        all.forEachIndexed { i, ooi -> assertWritten(seed["contents"][i], mapper.valueToTree(ooi), ooi.id) }

        val tour = all[0] as Tour
        val line = tour.geoJson as LineString
        // Stored ascent and length must agree with values recomputed from the line's coordinates,
        // within 0.5 and 1.0.
        assertEquals(tour.metrics.elevation.ascent.toDouble(), AscentDescent.calculateFor(line.coordinates)[0], 0.5)
        assertEquals(tour.metrics.length.toDouble(), com.zendelix.sdk.objects.geojson.GeoJsonUtils.length(line), 1.0)
        assertTrue(tour.hasLabel(Label.TOP))
        assertEquals("2009", tour.images[0].id)
        assertEquals(3, (all[9] as Lodging).starCategory.stars())
        assertEquals("cat-mountaineering", (all[10] as Condition).activity.id)
    }

    @Test
    fun snippetsPickTheirClassFromTheTypeAndUnknownTypesBecomeOther() {
        // Read through the abstract OoiSnippet type, entry 2002 becomes a TourSnippet because of
        // its type.
        val snippet = mapper.treeToValue(content("2002"), OoiSnippet::class.java) as TourSnippet
        assertEquals("Rotkar via Feldalm", snippet.title)
        assertEquals(1492, snippet.metrics.elevation.ascent)
        assertEquals(4.0, snippet.communityInfo.rating, 0.0)

        val direct = mapper.treeToValue(content("2002"), Tour::class.java)
        // Read as a full Tour, the same entry keeps every coordinate of its line.
        assertEquals(content("2002")["geoJson"]["coordinates"].size(), (direct.geoJson as LineString).coordinates.size)

        // An unknown type becomes an OtherSnippet. That snippet still gives raw fields such as
        // "localId" and "id" through get.
        val other = mapper.readValue("""{"type":"weatherStation","id":"x1","title":"Station","localId":"L1"}""", OoiSnippet::class.java)
        assertTrue(other is OtherSnippet)
        assertEquals("L1", other.get("localId"))
        assertEquals("x1", other.get("id"))
    }

    @Test
    fun categoryTreesAndContentTypesRead() {
        val tree = mapper.treeToValue(seed["categoryTrees"][0], CategoryTree::class.java)
        assertEquals(listOf("cat-hiking", "cat-mountaineering"), tree.categories.map { it.id })
        // The first category's default routing speed is 4.0, and its map overlays list is empty
        // rather than absent.
        assertEquals(4.0, tree.categories[0].routing.speed.default, 0.0)
        assertTrue(tree.categories[0].mapOverlays.isEmpty())
        val types = seed["contentTypes"].map { mapper.treeToValue(it, ContentType::class.java) }
        assertEquals("Huts", types.first { it.name == "hut" }.title)
    }

    @Test
    fun suggestionsKeepTheirClassThroughJson() {
        val suggestion = OoiSuggestion.builder().id("hut-kargauer").title("Kargauer Hütte").type(Suggestion.Type.HUT)
            .point(ApiLocation(47.418, 11.07)).build()
        // The value is written as an OoiSuggestion and read back through the abstract Suggestion
        // type; the subclass must come back.
        val read = mapper.readValue(mapper.writeValueAsString(suggestion), Suggestion::class.java)
        assertTrue(read is OoiSuggestion)
        assertEquals(Suggestion.Type.HUT, read.type)
        // The bbox was never set, so it stays null after the round trip.
        assertNull((read as OoiSuggestion).bbox)
    }
}
