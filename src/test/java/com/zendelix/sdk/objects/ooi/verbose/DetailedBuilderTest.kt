/*
 * Checks the builders of detailed objects: adding, replacing and removing images, adding and
 * removing labels, and turning an object into its snippet while keeping its id and type.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailedBuilderTest {

    private fun image(id: String, title: String) = Image.builder().id(id).title(title).build()

    @Test
    fun imagesAreAddedFirstOnceAndRemovedById() {
        // The false flag adds "b" after "a", which gives the order a, b.
        val poi = Poi.builder().id("poi-kargsee").addImage(image("a", "A")).addImage(image("b", "B"), false).build()
        // Adding an image whose id is already present replaces it rather than adding it twice.
        // Removal matches by id alone, as the different title shows.
        val edited = poi.newBuilder().addImage(image("b", "B2")).removeImage(image("a", "other title")).build()

        assertEquals(listOf("a", "b"), poi.images.map { it.id })
        assertEquals(listOf("B2"), edited.images.map { it.title })
        // The type comes from the builder class, not from a field set by the test.
        assertEquals(OoiType.POI, edited.type)
    }

    @Test
    fun labelsAndSnippetsKeepTheObjectsIdentity() {
        val tour = Tour.builder().id("tour-rotkar").labels(setOf(Label.PLAN)).build()
        val published = tour.newBuilder().removeLabel(Label.PLAN).addLabel(Label.TOP).build()

        assertTrue(tour.hasLabel(Label.PLAN))
        assertFalse(published.hasLabel(Label.PLAN))
        assertTrue(published.hasLabel(Label.TOP))
        assertEquals("tour-rotkar", published.asSnippet().id)
        // asSnippet picks the snippet class for the object's type.
        assertTrue(Poi.builder().id("p").build().asSnippet() is PoiSnippet)
        assertEquals(OtherSnippetData.Type.LOCATION, (OtherSnippet.builder(OtherSnippetData.Type.LOCATION).build() as OtherSnippet).data.type)
    }
}
