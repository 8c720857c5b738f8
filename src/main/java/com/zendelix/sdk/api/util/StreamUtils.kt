package com.zendelix.sdk.api.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Copying streams into files and other streams; both streams end closed or left as given. */
object StreamUtils {

    /** The content at [uri]; null when the provider has none. */
    @JvmStatic
    fun getStreamFromUri(context: Context, uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)

    /** Copies [input] to its end into [output] and closes [input]; [output] stays open. */
    @JvmStatic
    fun copyStream(input: InputStream?, output: OutputStream) {
        (input ?: throw IOException("no stream")).use { it.copyTo(output) }
    }

    /** Writes [input] into [file], making its folder first. */
    @JvmStatic
    fun writeStreamToFile(input: InputStream, file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { copyStream(input, it) }
    }
}
