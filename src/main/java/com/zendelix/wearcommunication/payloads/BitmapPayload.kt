package com.zendelix.wearcommunication.payloads

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * An image (a map tile) for the watch, as PNG.
 */
class BitmapPayload(private val bitmap: Bitmap) : IWearPayload {
    override fun getByteArray(): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
