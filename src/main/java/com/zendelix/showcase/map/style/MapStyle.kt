package com.zendelix.showcase.map.style

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty

/**
 * The map the user sees: the selected base map, its style and the enabled overlays.
 */
class MapStyle(
    val base: BaseMap?,
    val baseStyle: BaseMapStyle?,
    val overlays: List<BaseMapOverlay.Name>,
) {

    /**
     * The royalties of the base map, keyed by the pattern (their url) of the tile sources they
     * belong to.
     */
    val mapRoyalties: Map<String, List<MapRoyalty>>
        get() = base?.mapRoyalties.orEmpty().filter { it.url != null }.groupBy { it.url }

    /**
     * The style URL of the selected style; the enabled overlays ride along in the "overlays"
     * parameter, sorted, e.g. ".../winter?overlays=BUDDY_BEACON,SLOPES".
     */
    fun getStyle(context: Context): String {
        val url = baseStyle?.url ?: ""
        if (overlays.isEmpty()) return url
        return Uri.parse(url).buildUpon()
            .appendQueryParameter("overlays", overlays.map { it.mRawValue }.sorted().joinToString(","))
            .build().toString()
    }

    /**
     * Satellite imagery and the system's night mode count as dark.
     */
    fun isDarkMode(context: Context): Boolean =
        baseStyle?.styleName == BaseMapStyle.Name.SATELLITE ||
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    override fun equals(other: Any?): Boolean =
        other is MapStyle && other.base?.name == base?.name && other.baseStyle?.styleName == baseStyle?.styleName &&
            other.baseStyle?.url == baseStyle?.url && other.overlays == overlays

    override fun hashCode(): Int = listOf(base?.name, baseStyle?.styleName, baseStyle?.url, overlays).hashCode()
}
