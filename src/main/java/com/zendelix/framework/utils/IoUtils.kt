/*
 * Stream helpers: copy returns the number of bytes copied and leaves both streams open, so the
 * caller closes them, for example with close.
 */
package com.zendelix.framework.utils

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object IoUtils {

    @JvmStatic
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)

    /** Closes quietly: a failure to close is ignored. */
    @JvmStatic
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: IOException) {
        }
    }
}
