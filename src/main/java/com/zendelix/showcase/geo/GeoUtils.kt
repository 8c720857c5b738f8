package com.zendelix.showcase.geo

import android.content.Context
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import kotlin.math.abs

/**
 * Comparisons of map areas and the app's region (res: project_region_bounds, south, west, north,
 * east).
 */
object GeoUtils {

    private const val EPSILON = 1e-9

    /**
     * True when both are null, or when their corners are the same.
     */
    @JvmStatic
    fun boxesEqual(first: BoundingBox?, second: BoundingBox?): Boolean {
        if (first == null || second == null) return first === second
        return same(first.southWest, second.southWest) && same(first.northEast, second.northEast)
    }

    @JvmStatic
    fun isInProjectRegion(context: Context, location: ApiLocation): Boolean {
        val bounds = context.resources.getStringArray(R.array.project_region_bounds).map { it.toDouble() }
        return BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3]).contains(location)
    }

    private fun same(a: ApiLocation?, b: ApiLocation?): Boolean =
        a != null && b != null && abs(a.latitude - b.latitude) < EPSILON && abs(a.longitude - b.longitude) < EPSILON
}
