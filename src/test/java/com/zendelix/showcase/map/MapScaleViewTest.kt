/*
 * Checks that the scale bar drawn by MapScaleView stays at most 70 dp wide and more than 70 / 2.5
 * = 28 dp wide, for each of five scales from 0.3 to 40 metres per dp.
 */
package com.zendelix.showcase.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.zendelix.framework.utils.DisplayUtils
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapScaleViewTest {

    @Test
    fun barStaysWithinItsMaximumWidth() {
        val context = RuntimeEnvironment.getApplication()
        val view = MapScaleView(context, null)
        val maxWidth = DisplayUtils.dpToPx(context, 70f)
        for (metersPerDp in listOf(0.3, 1.0, 2.5, 7.0, 40.0)) {
            view.updateScale(metersPerDp)
            val lines = mutableListOf<FloatArray>()
            // The canvas records only the x ends of each drawLine call, and the first recorded
            // line is measured as the bar, so the bar must be the first line that draw() emits.
            val canvas = object : Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888)) {
                override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) {
                    lines += floatArrayOf(x0, x1)
                }
            }
            view.layout(0, 0, 600, 100)
            view.draw(canvas)
            val bar = lines.first()[1] - lines.first()[0]
            assertTrue("$metersPerDp m/dp: bar $bar > $maxWidth", bar <= maxWidth && bar > maxWidth / 2.5f)
        }
    }
}
