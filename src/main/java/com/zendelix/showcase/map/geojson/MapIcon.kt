package com.zendelix.showcase.map.geojson

import android.content.Context

/**
 * Base class for providing the icon of map objects.
 */
sealed class MapIcon {

    /**
     * The model for loading the image for this object.
     */
    abstract fun iconModel(context: Context): Any?

    /**
     * @return a string identifying the backing image uniquely
     */
    abstract fun uniqueIdentifier(context: Context): String
}
