/*
 * Imports a GPX track from a URI and exports a tour's track to a GPX file in the public downloads
 * directory, each exposed as LiveData whose work runs asynchronously through the tours repository.
 * Each operation keeps a single cached instance: the first call fixes its arguments and starts it,
 * and onCleared stops both.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.api.livedata.OALiveData
import java.io.File

class GPXViewModel(application: Application) : AndroidViewModel(application) {

    private var importTrack: OALiveData<ToursRepository.GPXImport>? = null
    private var exportTrack: OALiveData<ToursRepository.GPXExport>? = null

    /**
     * Returns an [OALiveData] containing the [ToursRepository.GPXImport] of the track at [uri].
     */
    fun importTrack(uri: Uri): LiveData<ToursRepository.GPXImport> {
        // Once an import exists, a later uri is ignored and the first import's live data is
        // returned.
        val importTrack = importTrack
        if (importTrack != null) {
            return importTrack
        }

        return object : OALiveData<ToursRepository.GPXImport>(getApplication()) {
            override fun forceRefresh() {
                // The repository is looked up on each refresh, so a refresh repeats the import of
                // the same uri.
                RepositoryManager
                    .instance(application)
                    .tours
                    .importGPXTrack(uri)
                    .async(object : ResultListener<ToursRepository.GPXImport> {
                        override fun onResult(result: ToursRepository.GPXImport?) {
                            setValue(result)
                        }
                    })
            }
        }.apply {
            start()
            this@GPXViewModel.importTrack = this
        }
    }

    /**
     * Returns an [OALiveData] containing the [ToursRepository.GPXExport] of the track,
     * written to the public downloads directory.
     */
    fun exportTrack(id: String, type: OoiType, title: String?): LiveData<ToursRepository.GPXExport> {
        val exportTrack = exportTrack
        if (exportTrack != null) {
            return exportTrack
        }

        // A title is sanitised into the file name, e.g. " My: Tour " becomes "My_ Tour.gpx"; with
        // no title the id is used, e.g. "42.gpx".
        val fileName = title?.let { "${makeValidFilename(it)}.gpx" } ?: "$id.gpx"
        // The path is computed once, before the live data exists, so every refresh writes to the
        // same file.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)

        return object : OALiveData<ToursRepository.GPXExport>(getApplication()) {
            override fun forceRefresh() {
                RepositoryManager
                    .instance(application)
                    .tours
                    .exportGPXTrack(id, file, type)
                    .async(object : ResultListener<ToursRepository.GPXExport> {
                        override fun onResult(result: ToursRepository.GPXExport?) {
                            setValue(result)
                        }
                    })
            }
        }.apply {
            start()
            this@GPXViewModel.exportTrack = this
        }
    }

    override fun onCleared() {
        super.onCleared()
        importTrack?.stop()
        exportTrack?.stop()
    }

    // Helpers

    private fun makeValidFilename(name: String): String {
        // Trimming happens first; then each run of slashes, colons, quotes, wildcards, angle
        // brackets, pipes or dots collapses into one underscore, so "a..b" becomes "a_b" and the
        // added ".gpx" holds the only dot.
        return name.trim().replace(Regex("[/:\"*?<>|.]+"), "_")
    }
}
