/*
 * Renders a map image of a region in a given style and size, then hands it to the callback or the
 * error to the error handler. The set holds a reference to each snapshotter from start until
 * either answer, when it is removed; Mapbox is initialised with the application context and a null
 * token first.
 */
package com.zendelix.showcase.wear

import android.content.Context
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter

/**
 * Takes map pictures for the watch; each snapshotter is held until it has answered.
 */
object WearMapSnapshotter {

    private val running = mutableSetOf<MapSnapshotter>()

    @JvmStatic
    fun createSnapshot(
        style: String, bounds: LatLngBounds, width: Int, height: Int, context: Context,
        callback: MapSnapshotter.SnapshotReadyCallback, errorHandler: MapSnapshotter.ErrorHandler,
    ) {
        Mapbox.getInstance(context.applicationContext, null)
        val options = MapSnapshotter.Options(width, height).withStyle(style).withRegion(bounds)
        val snapshotter = MapSnapshotter(context.applicationContext, options)
        running += snapshotter
        snapshotter.start({ snapshot ->
            running -= snapshotter
            callback.onSnapshotReady(snapshot)
        }, { error ->
            running -= snapshotter
            errorHandler.onError(error)
        })
    }
}
