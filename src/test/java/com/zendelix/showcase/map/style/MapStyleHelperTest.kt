/*
 * Checks that convertToDarkStyle treats a three-digit hex colour like its six-digit form, for
 * example #abc like #aabbcc, both for a single value and for four values in one object.
 */
package com.zendelix.showcase.map.style

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapStyleHelperTest {
    /**
     * Outputs are compared as JSON strings, so every key and converted value must match.
     */
    private fun dark(json: String) =
        MapStyleHelper.convertToDarkStyle(ObjectMappers.getSharedMapper().readTree(json) as ObjectNode).toString()

    @Test
    fun shortColorConvertsLikeItsLongForm() {
        assertEquals(dark("""{"c":"#aabbcc"}"""), dark("""{"c":"#abc"}"""))
    }

    @Test
    fun trailingShortColorsConvertToo() {
        assertEquals(dark("""{"a":"#aabbcc","b":"#aabbcc","c":"#aabbcc","d":"#aabbcc"}"""), dark("""{"a":"#abc","b":"#abc","c":"#abc","d":"#abc"}"""))
    }
}
