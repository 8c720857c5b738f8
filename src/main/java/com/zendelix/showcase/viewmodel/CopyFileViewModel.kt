/*
 * Copies the bytes behind content URIs into the files named by their paired file URIs, and exposes
 * the file URIs that were written as LiveData. The first call to copyUrisToFiles builds an
 * OALiveData whose forceRefresh runs the whole copy inside an SDK block and posts the result
 * through a listener. That instance is started, kept in a field and handed back on later calls,
 * and onCleared stops it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.showcase.api.livedata.OALiveData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * A simple [ViewModel] to copy content URIs to actual files
 */
class CopyFileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the first copyUrisToFiles call, then reused for the ViewModel's lifetime.
     */
    private var copiedUris: OALiveData<List<Uri>>? = null

    /**
     * Copy the provided content URIs to regular files and return those file URIs.
     *
     * @param uris A map from content URIs to file URIs in the filesystem.
     */
    fun copyUrisToFiles(uris: Map<Uri, Uri>): LiveData<List<Uri>> {
        // Any later call returns this first instance, and the map passed in that later call is not
        // copied.
        copiedUris?.let {
            return it
        }

        val application = getApplication<Application>()

        val newCopiedUris = object : OALiveData<List<Uri>>(application) {
            override fun forceRefresh() {
                oa.util().block(object : Block<List<Uri>> {
                    override fun get(): List<Uri> {
                        // mapNotNull drops each entry whose file URI has no path or whose copy
                        // throws, so three entries with one failure yield a list of two URIs.
                        return uris.entries.mapNotNull { (contentUri, fileUri) ->
                            // Copy from the content URI to the file URI
                            (fileUri.path?.let { path ->
                                try {
                                    // FileOutputStream creates or truncates the file at path, and
                                    // use closes it even when copyStream throws.
                                    FileOutputStream(File(path)).use { stream ->
                                        StreamUtils.copyStream(
                                                StreamUtils.getStreamFromUri(application, contentUri), // in
                                                stream // out
                                        )
                                    }
                                    fileUri
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    // A failed entry becomes null and is filtered out, so one bad
                                    // URI does not stop the others.
                                    null
                                }

                            })
                        }
                    }
                }).async(object : ResultListener<List<Uri>> {
                    override fun onResult(result: List<Uri>?) {
                        // The listener's result is nullable, so observers may receive null rather
                        // than a list.
                        value = result
                    }
                })
            }
        }.also { copiedUris ->
            copiedUris.start()
        }

        this.copiedUris = newCopiedUris
        return newCopiedUris
    }

    override fun onCleared() {
        super.onCleared()

        // Stops the copy LiveData only if copyUrisToFiles ever created it.
        copiedUris?.stop()
    }
}
