package com.zendelix.photodb

import android.content.Context
import java.io.File

/**
 * The photos taken in Skyline, as files in the app's "skyline/photos" folder.
 */
class PhotoDatabase private constructor() {

    private var folder: File? = null

    fun init(context: Context) {
        folder = File(context.filesDir, "skyline/photos").apply { mkdirs() }
    }

    fun deleteAll() {
        folder?.listFiles()?.forEach { it.delete() }
    }

    companion object {
        private val instance = PhotoDatabase()

        @JvmStatic
        fun getInstance(): PhotoDatabase = instance
    }
}
