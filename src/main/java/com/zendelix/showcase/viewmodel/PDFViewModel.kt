/*
 * Loads a PDF from a URI or from a stored document, writes it to a file in the app cache and
 * exposes that file as live data. Both `pdf` overloads share one `pdfLiveData` field, so the first
 * call decides the source and later calls get that same live data back whatever argument they
 * pass. Each refresh chains a stream request into `writeStreamToFileRequest` and then posts the
 * resulting file, or null, asynchronously. `onCleared` stops the live data.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.UrlUtils
import com.zendelix.showcase.api.livedata.OALiveData
import java.io.File
import java.io.IOException
import java.io.InputStream
import okhttp3.Request

class PDFViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Shared by both `pdf` overloads; once set, it is returned as is, even for a different URI or
     * document.
     */
    private var pdfLiveData: OALiveData<File>? = null

    fun pdf(uri: Uri): LiveData<File> = pdfLiveData ?: object : OALiveData<File>(getApplication()) {

        override fun forceRefresh() {
            // The URI is passed through `UrlUtils.ensureHttpUrl` before the request is built, and
            // the opened stream goes straight into the cache-file write.
            oa.util().inputStream(Request.Builder().url(UrlUtils.ensureHttpUrl(uri.toString())).build())
                .chain { stream: InputStream -> writeStreamToFileRequest(oa, stream) }
                .async(object : ResultListener<File> {
                    override fun onResult(result: File?) {
                        // This is null when the file write hit an `IOException`.
                        value = result
                    }
                })
        }
    }.apply {
        // The live data is started and stored, so repeated calls reuse it rather than building a
        // new request chain.
        start()
        pdfLiveData = this
    }

    fun pdf(document: Document): LiveData<File> = pdfLiveData ?: object : OALiveData<File>(getApplication()) {

        override fun forceRefresh() {
            // The stream lookup goes by `document.id` and can give a null stream when the
            // repository holds nothing for it.
            RepositoryManager.instance(getApplication())
                .loadDocument(document.id)
                .chainOptional { stream: InputStream? ->
                    // Falls back to downloading the document's URL when nothing is stored locally
                    if (stream == null && document.url != null) {
                        oa.util().inputStream(Request.Builder().url(UrlUtils.ensureHttpUrl(document.url)).build())
                    } else {
                        // This wraps the stored stream in a request so both branches give the
                        // chain the same type; the stream can still be null here when the document
                        // has no URL.
                        ResultRequest(stream)
                    }
                }
                .chain { stream: InputStream -> writeStreamToFileRequest(oa, stream) }
                .async(object : ResultListener<File> {
                    override fun onResult(result: File?) {
                        value = result
                    }
                })
        }
    }.apply {
        start()
        pdfLiveData = this
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun writeStreamToFileRequest(oa: OAX, stream: InputStream): BaseRequest<File> =
        oa.util().block {
            try {
                // Every load writes to the same path, `cacheDir/documents/Document.pdf`, so a
                // later load targets the file an earlier one produced.
                val cacheDirectory = File(getApplication<Application>().cacheDir, "documents")
                val targetFile = File(cacheDirectory, "Document.pdf")

                StreamUtils.writeStreamToFile(stream, targetFile)

                targetFile
            } catch (ex: IOException) {
                // An `IOException` is printed and turned into a null result instead of being
                // rethrown.
                ex.printStackTrace()
                null
            }
        }

    override fun onCleared() {
        super.onCleared()
        pdfLiveData?.stop()
    }
}
