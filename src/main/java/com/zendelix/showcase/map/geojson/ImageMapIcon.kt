/*
 * Maps an optional icon URI and color to an image model and an identifying key prefixed with
 * image.
 */
package com.zendelix.showcase.map.geojson

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

/**
 * A [MapIcon] override containing the actual icon URI and icon color.
 */
data class ImageMapIcon(
    private val iconUri: String?,
    val iconColor: String?
) : MapIcon() {

    override fun iconModel(context: Context): Any? {
        // A null URI gives a null model; resource URIs stay raw strings, and any other URI becomes
        // an OAImage.
        return iconUri?.let { _iconUri ->
            if (ResourceUtils.isResourceUri(_iconUri)) iconUri else OAImage.builder(_iconUri).build()
        }
    }

    /**
     * Null parts become empty text, so a null color and an empty color produce the same key.
     */
    override fun uniqueIdentifier(context: Context) = "image:${iconUri ?: ""}:${iconColor ?: ""}"
}
