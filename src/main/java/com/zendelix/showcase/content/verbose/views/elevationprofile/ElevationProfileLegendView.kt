/*
 * Creates a bitmap filled with a legend entry's colour, as wide as asked and 6 dp high.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.sdk.objects.ooi.LegendEntry

/**
 * Draws the legend mark of a way type: a bar in the way type's colour.
 */
object ElevationProfileLegendView {

    @JvmStatic
    fun createLegendBitmap(context: Context, entry: LegendEntry, width: Int): Bitmap {
        // Both sides are held to at least 1 px, because createBitmap throws for a zero or negative
        // size.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), DisplayUtils.dpToPx(context, 6f).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val color = try {
            Color.parseColor(entry.color)
        } catch (e: RuntimeException) {
            Color.GRAY
        }
        Canvas(bitmap).drawColor(color)
        return bitmap
    }
}
