package com.zendelix.showcase.map.geojson

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

/**
 * A [MapIcon] override containing the actual icon URI and the waypoint's name.
 */
data class WaypointMapIcon(
    private val iconUri: String,
    val text: String
) : MapIcon() {

    /**
     * The URI is non-null, so this always returns a model.
     */
    override fun iconModel(context: Context): Any? {
        return if (ResourceUtils.isResourceUri(iconUri)) iconUri else OAImage.builder(iconUri).build()
    }

    /**
     * The text is part of the key, so waypoints that share an icon but have different names get
     * separate identifiers.
     */
    override fun uniqueIdentifier(context: Context) = "waypoint:$iconUri:$text"
}
