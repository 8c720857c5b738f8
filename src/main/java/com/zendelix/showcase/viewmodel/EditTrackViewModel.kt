package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.livedata.RepositoryLiveData
import com.zendelix.showcase.livedata.TrackLiveData
import com.zendelix.showcase.framework.util.LocationConverter

open class EditTrackViewModel(application: Application) : EditOoiViewModel<Track, Track.Builder>(application) {

    override fun createRepositoryLiveData(application: Application, id: String?, initialArgs: Bundle?): RepositoryLiveData<Track> {
        return TrackLiveData(application, id, initialArgs)
    }

    override fun prepareSave(current: Track): Track? {
        return if (LocationConverter.isIncomplete(current)) {
            null
        } else {
            LocationConverter.applyEditFlag(current.newBuilder(), true).build()
        }
    }

    override fun update(block: Track.Builder.(Track) -> Unit) {
        repositoryLiveData.observeOnce(observer = object : Observer<Track?> {
            override fun onChanged(track: Track?) {
                if (track == null) {
                    return
                }
                val builder = track.newBuilder()
                block(builder, track)
                repositoryLiveData.save(builder.build())
            }
        })
    }

    /**
     * Restores the original path of the track and recalculates its metrics, keeping the current speed.
     */
    fun undoCropping(): Boolean {
        val track = ooi.value

        // Without an original path there is nothing to restore, so it returns false and changes
        // nothing.
        if (track == null || track.path.original == null) {
            return false
        }

        // Meta and segments come from the original, and the original stays attached, so a later
        // call still finds it.
        val pathPrepared = track.path.newBuilder()
                .meta(track.path.original.meta)
                .segments(track.path.original.segments)
                .original(track.path.original)
                .build()

        val metrics = LocationConverter.metricsOf(pathPrepared)
        // Keeps the current speed. Returns false before any update when calculateMetrics yields
        // null.
        val metricsUpdated = metrics?.newBuilder()?.speed(track.metrics.speed)?.build()
                ?: return false

        // Point, path and bbox all come from pathPrepared, so they stay consistent with the new
        // metrics.
        update {
            point(pathPrepared.point)
            path(pathPrepared)
            bbox(pathPrepared.bbox)
            metrics(metricsUpdated)
        }
        return true
    }
}
