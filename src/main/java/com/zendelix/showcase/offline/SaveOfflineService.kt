/*
 * Runs one offline download at a time, guarded by the companion's running flag. onStartCommand
 * gets the area either from an object id, loaded asynchronously, or from four bound doubles.
 * download then creates a Mapbox region whose metadata holds the OfflineMap. observe waits for the
 * tiles to complete, and saveSkylineData fetches the Skyline data on a worker thread. finish
 * broadcasts the outcome, clears running and region, and stops the service. A cancel can come at
 * any stage and is handled through fail or the cancelled flag.
 */
package com.zendelix.showcase.offline

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.node.ObjectNode
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig
import com.zendelix.showcase.geocoding.GeoFactory
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.map.geojson.MapFeatureFactory
import com.zendelix.showcase.map.style.MapStyle
import com.zendelix.skylinedownload.SaveOffline
import com.zendelix.skylinedownload.SaveOfflineProgress
import java.util.UUID

/**
 * Saves a map area for offline use: the tiles of the current map style (a Mapbox offline region,
 * whose metadata holds the OfflineMap) and the Skyline data around it. The area is either an
 * object's ("ooi_id") or a box (EXTRA_BOUNDS: south, west, north, east). One download runs at a
 * time; the outcome is broadcast as DOWNLOAD_SUCCESS, DOWNLOAD_CANCEL or DOWNLOAD_FAIL.
 */
class SaveOfflineService : Service() {

    /**
     * This flag is written by cancel on the main thread and read by the Skyline worker through
     * isCancelled, which is why it is volatile.
     */
    @Volatile
    private var cancelled = false
    /**
     * Holds the region being downloaded. It is set in onCreate and cleared by finish, so cancel
     * only deletes a region that exists.
     */
    private var region: OfflineRegion? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A cancel intent is handled even while another download runs, and it never starts a
        // download.
        if (intent?.action == ACTION_CANCEL) {
            cancel()
            return START_NOT_STICKY
        }
        // A second start request while one is running is dropped, not queued.
        if (running) {
            return START_NOT_STICKY
        }
        running = true
        // The flag is reset so that a cancel from a previous download does not stop this one.
        cancelled = false
        val ooiId = intent?.getStringExtra("ooi_id")
        val bounds = intent?.getDoubleArrayExtra(EXTRA_BOUNDS)
        // When both are given, the object id wins over bounds. Missing bounds, or bounds whose
        // size is not 4, fail at once.
        when {
            ooiId != null -> OAX(this).contents().loadOoiSnippet(ooiId).async { snippet ->
                val bbox = snippet?.let { MapFeatureFactory.boundingBoxOf(it) }
                // The saved map is named after the object's title, or after its id when it has no
                // title.
                if (bbox == null) finish(DOWNLOAD_FAIL) else download(bbox, snippet.title ?: ooiId, ooiId)
            }
            bounds != null && bounds.size == 4 ->
                download(BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3]), intent.getStringExtra(EXTRA_NAME) ?: "")
            else -> finish(DOWNLOAD_FAIL)
        }
        return START_NOT_STICKY
    }

    private fun download(bbox: BoundingBox, title: String, ooiId: String? = null) {
        // The user's current map style decides which tiles are saved. Without a style, a base or a
        // style name, the download fails before any region is created.
        val mapStyle = UserMapsLiveData.getInstance(application as Application).value?.getMapStyle(this)
        val base = mapStyle?.base
        val styleName = mapStyle?.baseStyle?.styleName
        if (mapStyle == null || base == null || styleName == null) {
            finish(DOWNLOAD_FAIL)
            return
        }
        // A fresh random id is made each time, so saving the same area twice gives two separate
        // offline maps.
        val offlineMap = OfflineMap.builder()
            .id(UUID.randomUUID().toString())
            .title(title)
            .mapConfig(OfflineMapConfig.builder().name(base.name).style(styleName).build())
            .boundingBoxes(listOf(bbox))
            .devices(listOf(OAX(this).util().uniqueDeviceId()))
            .ooiId(ooiId)
            .build()
        // This initialises the Mapbox library for the process before OfflineManager is used.
        Mapbox.getInstance(applicationContext, null)
        // The region takes tiles from zoom 8 to 15 at the screen's pixel density.
        val definition = OfflineTilePyramidRegionDefinition(mapStyle.getStyle(this),
            GeoFactory.latLngBoundsFromBbox(bbox), MIN_ZOOM, MAX_ZOOM, resources.displayMetrics.density)
        OfflineManager.getInstance(this).createOfflineRegion(definition, metadata(offlineMap, mapStyle),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    region = offlineRegion
                    // A cancel that came while the object loaded or the region was created
                    if (cancelled) return fail(offlineRegion)
                    // The OfflineMap is stored in the repository only once the region exists and
                    // no cancel came. Passing null to async ignores the result.
                    RepositoryManager.instance(this@SaveOfflineService).offlineMaps.create(offlineMap).async(null)
                    observe(offlineRegion, bbox)
                    // The observer is attached before activation so that no status update is
                    // missed.
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) = finish(DOWNLOAD_FAIL)
            })
    }

    private fun observe(offlineRegion: OfflineRegion, bbox: BoundingBox) {
        offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                // On completion the observer is removed and the region made inactive first, so
                // later status changes cannot start a second Skyline save.
                if (status.isComplete) {
                    offlineRegion.setObserver(null)
                    offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    saveSkylineData(bbox)
                }
            }

            // A tile error deletes the region. The result is reported as a cancel if the cancelled
            // flag is set, and as a failure otherwise.
            override fun onError(error: OfflineRegionError) = fail(offlineRegion)

            // Going over Mapbox's tile count limit ends the download the same way as a tile error.
            override fun mapboxTileCountLimitExceeded(limit: Long) = fail(offlineRegion)
        })
    }

    /**
     * The Skyline data of the area is saved on a worker thread; a failure there fails the download.
     */
    private fun saveSkylineData(bbox: BoundingBox) {
        Thread {
            val saveOffline = SaveOffline(this)
            saveOffline.listener = object : SaveOfflineProgress {
                // The Skyline save reads this flag, so a cancel set on the main thread can stop it
                // partway.
                override val isCancelled: Boolean get() = cancelled
                override fun onProgress(count: Int) {}
                override fun onError() {}
                override fun onComplete() {}
            }
            // addBounds takes north, east, then south, west, which is not the box order used
            // elsewhere in this service.
            saveOffline.addBounds(bbox.northEast.latitude, bbox.northEast.longitude,
                bbox.southWest.latitude, bbox.southWest.longitude)
            val saved = saveOffline.saveForOffline()
            // The area is marked as synced only when the save succeeded.
            if (saved) saveOffline.setHasSynced()
            // The outcome is posted to the main looper so that finish runs on the main thread.
            android.os.Handler(mainLooper).post {
                when {
                    // Cancel is checked first, so a cancel during the Skyline save reports
                    // DOWNLOAD_CANCEL even if the data was saved.
                    cancelled -> finish(DOWNLOAD_CANCEL)
                    saved -> finish(DOWNLOAD_SUCCESS)
                    else -> region?.let { fail(it) } ?: finish(DOWNLOAD_FAIL)
                }
            }
        }.start()
    }

    /**
     * Stops observing and downloading, then deletes the region by its id as text, which also
     * refreshes the saved maps once the deletion succeeds.
     */
    private fun fail(offlineRegion: OfflineRegion) {
        offlineRegion.setObserver(null)
        offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
        OfflineMapUtils.deleteOfflineMaps(this, listOf(offlineRegion.id.toString()))
        finish(if (cancelled) DOWNLOAD_CANCEL else DOWNLOAD_FAIL)
    }

    private fun cancel() {
        cancelled = true
        // Before the region exists only the flag is set; onCreate then sees the flag and fails the
        // new region.
        region?.let { if (running) fail(it) }
    }

    private fun finish(action: String) {
        // Clearing running here is what lets the next start request begin.
        running = false
        region = null
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
        stopSelf()
    }

    private fun metadata(offlineMap: OfflineMap, mapStyle: MapStyle): ByteArray {
        val mapper = ObjectMappers.getSharedMapper()
        val node: ObjectNode = mapper.createObjectNode()
        val entry = mapper.valueToTree<ObjectNode>(offlineMap)
        // Only the part of the style URL before '?' is kept, and it is regex-escaped so it matches
        // literally. For example, "a/style.json?k=1" keeps "a/style.json".
        entry.putArray("sources_regex").add(Regex.escape(mapStyle.getStyle(this).substringBefore('?')))
        node.set<ObjectNode>("offline_map", entry)
        return mapper.writeValueAsBytes(node)
    }

    companion object {
        const val DOWNLOAD_SUCCESS = "com.zendelix.offline.DOWNLOAD_SUCCESS"
        const val DOWNLOAD_CANCEL = "com.zendelix.offline.DOWNLOAD_CANCEL"
        const val DOWNLOAD_FAIL = "com.zendelix.offline.DOWNLOAD_FAIL"
        const val ACTION_CANCEL = "com.zendelix.offline.CANCEL"
        const val EXTRA_BOUNDS = "bounds"
        const val EXTRA_NAME = "name"
        private const val MIN_ZOOM = 8.0
        private const val MAX_ZOOM = 15.0

        /**
         * running lives in the companion, so it is shared by every service instance and can be
         * read by screens through isRunning.
         */
        @Volatile
        private var running = false

        @JvmStatic
        fun isRunning(): Boolean = running

        /**
         * Starts saving the area for offline use.
         */
        @JvmStatic
        fun start(context: Context, bbox: BoundingBox, name: String) {
            // The bounds are sent as south, west, north, east, the order onStartCommand reads back
            // into BoundingBox.
            context.startService(Intent(context, SaveOfflineService::class.java)
                .putExtra(EXTRA_BOUNDS, doubleArrayOf(bbox.southWest.latitude, bbox.southWest.longitude,
                    bbox.northEast.latitude, bbox.northEast.longitude))
                .putExtra(EXTRA_NAME, name))
        }
    }
}
