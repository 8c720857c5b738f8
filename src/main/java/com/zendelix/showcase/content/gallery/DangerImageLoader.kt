package com.zendelix.showcase.content.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * Loads an object's image by id, and the icon of an avalanche danger rating: the upper half in
 * the colour of the top level, the lower half in that of the bottom level.
 */
object DangerImageLoader {

    /** The colours of danger levels 1 to 5. */
    private val LEVEL_COLORS = intArrayOf(
        Color.rgb(204, 255, 102), Color.rgb(255, 255, 0), Color.rgb(255, 153, 0), Color.rgb(255, 0, 0), Color.rgb(128, 0, 0),
    )

    @JvmStatic
    fun load(context: Context?, glide: GlideRequests?, lastModifiedAt: String?, ooiId: String?, imageId: String?): RequestBuilder<Drawable> =
        requireNotNull(glide) { "Images need a request manager" }.load(OAImage.builder(imageId.orEmpty()).build())

    @JvmStatic
    fun load(context: Context?, glide: GlideRequests?, lastModifiedAt: String?, ooiId: String?, image: Image): RequestBuilder<Drawable> =
        load(context, glide, lastModifiedAt, ooiId, image.id)

    @JvmStatic
    fun load(context: Context, glide: GlideRequests, bottom: Int, top: Int, altitude: Int?): RequestBuilder<Drawable> {
        val icon = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(icon)
        // Without an altitude band the rating holds for all heights and both halves match.
        canvas.drawRect(0f, 0f, SIZE.toFloat(), SIZE / 2f, Paint().apply { color = levelColor(top) })
        canvas.drawRect(0f, SIZE / 2f, SIZE.toFloat(), SIZE.toFloat(), Paint().apply { color = levelColor(if (altitude != null) bottom else top) })
        return glide.load(BitmapDrawable(context.resources, icon))
    }

    private fun levelColor(level: Int): Int = if (level in 1..5) LEVEL_COLORS[level - 1] else Color.LTGRAY

    private const val SIZE = 96
}
