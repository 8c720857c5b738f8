package com.zendelix.showcase.region

import android.content.Context
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.OAApplication

/** The region the project covers (its map area). */
object ProjectRegion {

    /** The box lies wholly outside the region; an unknown box or region is not. */
    @JvmStatic
    fun isOutside(context: Context?, boundingBox: BoundingBox?): Boolean {
        val region = context?.let { OAApplication.getMapArea(it) }?.boundingBox ?: return false
        return boundingBox != null && !region.intersects(boundingBox)
    }
}
