package com.zendelix.height

import android.content.Context
import android.content.pm.PackageManager
import com.zendelix.core.geo.Bounds
import com.zendelix.core.util.CancelCheck
import rx.Observable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.floor

/**
 * Skyline data kept on the device in one-degree tiles named like "N47E011" (the tile's south-west
 * corner), each fetched from the service host (manifest meta-data com.zendelix.sdk.serviceHost,
 * with the SDK's apiKey / projectId) and saved as a file in its folder.
 */
abstract class TileStore(private val folderName: String) {

    private var folder: File? = null
    private var host: String? = null
    private var apiKey: String? = null
    private var projectId: String? = null

    fun init(context: Context) {
        folder = File(context.filesDir, "skyline/$folderName").apply { mkdirs() }
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        host = metaData?.getString("com.zendelix.sdk.serviceHost")
        apiKey = metaData?.getString("com.zendelix.sdk.apiKey")
        projectId = metaData?.getString("com.zendelix.sdk.projectId")
    }

    /**
     * One result per tile, in order: true when the tile is on the device (already there, unless
     * forced, or fetched now); false when it failed or the work was cancelled.
     */
    fun downloadTiles(tiles: Collection<String>, force: Boolean, cancelCheck: CancelCheck): Observable<Boolean> =
        Observable.from(tiles.toList()).map { tile ->
            if (cancelCheck.isCancelled()) return@map false
            val file = folder?.let { File(it, "$tile.json") } ?: return@map false
            if (file.exists() && !force) return@map true
            try {
                val content = fetch(tile) ?: return@map false
                file.writeText(content)
                true
            } catch (e: Exception) {
                false
            }
        }

    fun deleteAll() {
        folder?.listFiles()?.forEach { it.delete() }
    }

    /**
     * The tile's content, or null when the host has none.
     */
    protected abstract fun request(south: Int, west: Int): String

    private fun fetch(tile: String): String? {
        val south = tile.substring(1, 3).toInt() * (if (tile[0] == 'S') -1 else 1)
        val west = tile.substring(4, 7).toInt() * (if (tile[3] == 'W') -1 else 1)
        val serviceHost = host ?: return null
        val path = request(south, west)
        val url = URL("https://$serviceHost$path${if (path.contains('?')) "&" else "?"}key=$apiKey&proj=$projectId")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            if (connection.responseCode == 200) connection.inputStream.bufferedReader().readText() else null
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * The names of the tiles that the rectangle touches.
         */
        @JvmStatic
        fun tileNames(bounds: Bounds): Set<String> {
            val names = LinkedHashSet<String>()
            for (lat in floor(bounds.south).toInt()..floor(bounds.north).toInt().coerceAtMost(89)) {
                for (lon in floor(bounds.west).toInt()..floor(bounds.east).toInt()) {
                    val wrapped = ((lon + 180) % 360 + 360) % 360 - 180
                    names += String.format(Locale.ROOT, "%s%02d%s%03d", if (lat < 0) "S" else "N", Math.abs(lat),
                        if (wrapped < 0) "W" else "E", Math.abs(wrapped))
                }
            }
            return names
        }
    }
}
