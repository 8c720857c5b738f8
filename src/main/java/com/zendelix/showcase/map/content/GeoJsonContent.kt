package com.zendelix.showcase.map.content

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.map.geojson.MapFeature

/**
 * Changes to the placed (GeoJSON styled) snippets of a map: snippets to take off, and snippets to
 * put (back) with their marker feature (null: the default placed marker). Immutable; each change
 * gives a new content that the map applies with setGeoJsonContent.
 */
class GeoJsonContent(
    val removed: List<OoiSnippet> = emptyList(),
    val updated: Map<OoiSnippet, MapFeature?> = emptyMap(),
) {

    fun remove(snippet: OoiSnippet): GeoJsonContent =
        GeoJsonContent(removed + snippet, updated.filterKeys { it.id != snippet.id })

    fun update(snippet: OoiSnippet, feature: MapFeature? = null): GeoJsonContent =
        GeoJsonContent(removed.filter { it.id != snippet.id }, updated.filterKeys { it.id != snippet.id } + (snippet to feature))
}
