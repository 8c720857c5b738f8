/*
 * Serves map data to the wear side. A tile request becomes a Mapbox snapshot that is sent back as
 * a bitmap, and a map-details request is answered with the user's current style. A tile request is
 * decoded and then posted to the main looper, where it passes through snapshotTile and
 * takeSnapshot. The snapshot callback crops the image, sends it and optionally writes it as JPEG.
 * The companion pushes style changes out when wear messaging is enabled and answers style queries
 * from UserMapsLiveData.
 */
package com.zendelix.showcase.wear

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.map.style.UserMaps
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.MapDetails
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.map.TileRequest
import java.io.File
import java.io.FileOutputStream

class WearMapProvider(private val requestHandler: RequestHandler) {

    /**
     * processTileRequest posts its snapshot work to this main-looper handler, so snapshots start
     * on the main thread whichever thread delivers the request.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun processTileRequest(requestPackage: DataPackage, context: Context) {
        val wearMapDetails = TileRequest.TileDetails.fromBytes(requestPackage.payload)

        handler.post {
            val mapStyle = wearMapDetails.mapStyle
            // fileToWrite is null here, so tiles are only returned as bitmaps and never saved. The
            // snapshot is requested at 256 wide and 512 high.
            snapshotTile(
                requestPackage, null, mapStyle, wearMapDetails.x, wearMapDetails.y,
                wearMapDetails.step, tileSize = 256, context = context
            )
        }
    }

    private fun snapshotTile(
        requestPackage: DataPackage,
        fileToWrite: File?,
        style: String,
        x: Int,
        y: Int,
        z: Int,
        tileSize: Int,
        context: Context
    ) {
        // Bounds span this tile and the one below it; the double-height snapshot is cut back to the top half
        val mapboxTile = LatLngBounds.from(z, x, y)
        val mapboxTile2 = LatLngBounds.from(z, x, y + 1)
        // North comes from tile y and south from tile y+1, so for example z=10, x=5, y=7 spans
        // rows 7 and 8. Both tiles share column x, so east and west give that column's width.
        val fixedTileBounds = LatLngBounds.from(mapboxTile.latNorth, mapboxTile.lonEast, mapboxTile2.latSouth, mapboxTile2.lonWest)

        takeSnapshot(requestPackage, fileToWrite, style, fixedTileBounds, tileSize, tileSize * 2, context, cutInHalf = true)
    }

    private fun takeSnapshot(
        requestPackage: DataPackage,
        fileToWrite: File?,
        style: String,
        bounds: LatLngBounds,
        width: Int,
        height: Int,
        context: Context,
        cutInHalf: Boolean
    ) {
        WearMapSnapshotter.createSnapshot(
            style, bounds, width, height, context,
            MapSnapshotter.SnapshotReadyCallback { snapshot ->
                var bm = snapshot.bitmap
                if (cutInHalf) {
                    // A 256x512 snapshot becomes a 256x256 bitmap made of its top rows, which is
                    // the area of tile y.
                    bm = cutBitmapInHalf(bm)
                }

                val payload = BitmapPayload(bm)
                // The response is sent before any file write, so a slow or failing write cannot
                // hold up the reply.
                requestHandler.sendResponse(requestPackage, payload)

                if (fileToWrite != null) {
                    try {
                        FileOutputStream(fileToWrite).use { fos ->
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                            fos.flush()
                        }
                    } catch (e: Exception) {
                        // Write failures are only printed, because the response has already been
                        // sent.
                        e.printStackTrace()
                    }
                }
            },
            MapSnapshotter.ErrorHandler {
                // On a snapshot error the request is answered with a null payload instead of being
                // left unanswered.
                requestHandler.sendResponse(requestPackage, null)
            },
        )

    }

    private fun cutBitmapInHalf(bm: Bitmap): Bitmap {
        return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height / 2)
    }

    companion object {
        @JvmStatic
        fun onMapChanged(context: Context, style: String?) {
            // A null style ends the call with nothing sent. Nothing is sent either when wear
            // messaging is disabled.
            if (style == null) return

            WearMessageHandling.getInstance(context).let { wmh ->
                if (!wmh.isEnabled) return

                sendMapDetails(context, style)
            }
        }

        private fun sendMapDetails(context: Context, style: String) {
            val mapDetails = MapDetails(style)
            val wearRequest = MapDetailsWearRequest(mapDetails)
            // Unlike the other paths here, this sends a new request instead of answering a
            // received package.
            WearMessageHandling
                .getInstance(context)
                .requestSender
                .sendRequest(wearRequest)
        }

        @JvmStatic
        fun processMapDetailsRequest(requestPackage: DataPackage, requestHandler: RequestHandler, context: Context) {
            UserMapsLiveData.getInstance(context.applicationContext as Application).observeOnce(
                observer = object : Observer<UserMaps> {
                    override fun onChanged(userStyles: UserMaps) {
                        val mapStyle = userStyles.getMapStyle(context)
                        // If the user maps give no style, the request still gets a reply, with a
                        // null payload.
                        if (mapStyle != null) {
                            val style = mapStyle.getStyle(context)
                            val mapDetails = MapDetails(style)
                            requestHandler.sendResponse(requestPackage, mapDetails)
                        } else {
                            requestHandler.sendResponse(requestPackage, null)
                        }
                    }
                })
        }
    }
}
