package com.zendelix.showcase.map.style

import android.os.Handler
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.map.MapTile
import okhttp3.HttpUrl
import java.util.concurrent.TimeUnit

object TileList {

    // Tile List
    private val tileListContainers = mutableMapOf<String, TileListContainer>()

    init {
        Logger.info(javaClass.name, "TileList initialized")
    }

    @JvmStatic
    fun add(
        url: HttpUrl,
        name: String,
        boundingBox: BoundingBox?
    ) {
        Logger.info(javaClass.name, "Added tileList for $name: $url")
        // Reusing a name replaces the container and drops its loaded data.
        tileListContainers[name] = TileListContainer(url, name, boundingBox)
    }

    @JvmStatic
    fun hasTile(oa: OAX, tile: MapTile, tileListName: String): LoadTile {
        val container = tileListContainers[tileListName]
        // An unregistered list name loads every tile.
        return (container?.hasTile(oa, tile)) ?: LoadTile.YES
    }

    enum class LoadTile {
        YES, NO, EMPTY
    }

    private class TileListContainer(
        private val tileListUrl: HttpUrl,
        private val tileListName: String,
        private val boundingBox: BoundingBox?
    ) {

        private var isLoadingTileList: Boolean = false
        private var tileListData: TileListData? = null

        fun hasTile(oa: OAX, tile: MapTile): LoadTile {

            val tileList = tileListData

            // Until the list arrives, every tile loads.
            if (tileList == null) {
                if (!isLoadingTileList) {
                    loadTileList(oa, tileListUrl, tileListName)
                }
                // TODO: can we do that better? For now, just return true
                return LoadTile.YES
            }

            // Can we use the tile list? Otherwise, the tile is not loaded
            if (tileList.tileIndex.isEmpty() || tile.zoom < tileList.minZoom) return LoadTile.NO

            // Look at maxZoom
            var checkTile = tile
            // Deeper tiles are judged by their ancestor at maxZoom. With maxZoom 14, a zoom 16
            // tile walks up twice and is checked by its zoom 14 parent.
            while (checkTile.zoom > tileList.maxZoom) checkTile = checkTile.parent

            // Check tile
            val tileColumnMap = tileList.tileIndex[checkTile.zoom.toString()] ?: return checkIfTileIsInBounds(tile, boundingBox)
            val tileRow = tileColumnMap[checkTile.tileY.toString()] ?: return checkIfTileIsInBounds(tile, boundingBox)

            // Each range is an inclusive [first, last] pair of tileX values, so [3, 7] covers
            // columns 3 to 7. Entries without exactly two numbers are ignored.
            tileRow.forEach { tileRange ->
                if (tileRange.size == 2 && checkTile.tileX >= tileRange.first() && checkTile.tileX <= tileRange.last()) {
                    return LoadTile.YES
                }
            }

            return checkIfTileIsInBounds(tile, boundingBox)
        }

        /**
         * Only the two corners are tested. EMPTY means inside the bounds or with no bounds given,
         * and NO means outside the bounds.
         */
        private fun checkIfTileIsInBounds(tile: MapTile, boundingBox: BoundingBox?): LoadTile {
            boundingBox?.let {
                return if (it.contains(tile.boundingBox.southWest) || it.contains(tile.boundingBox.northEast)) {
                    LoadTile.EMPTY
                } else {
                    LoadTile.NO
                }
            }
            return LoadTile.EMPTY
        }

        private fun loadTileList(oa: OAX, url: HttpUrl, name: String) {
            isLoadingTileList = true
            // Cached lists up to 14 days stale are served if the network fails, and they are
            // refreshed in the background.
            val cachingOptions = CachingOptions.builder()
                .maxStale(TimeUnit.DAYS.toSeconds(14).toInt())
                .allowStaleDataBeforeFailing(true)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .tag("TileList:$name")
                .build()

            oa.util()
                .tileList(url, cachingOptions)
                .chainOptional { node ->
                    oa.util().block<TileListData?> { node?.let { parseTileList(it) } }
                }
                .async {
                    // A null parse result keeps earlier data instead of clearing it.
                    tileListData = it ?: tileListData
                    // Prevent to load tileList multiple times in a short time
                    Handler().postDelayed({
                        isLoadingTileList = false
                    }, 2000)
                }
        }

        private fun parseTileList(node: ObjectNode): TileListData {

            // The extremes start inverted so the first key sets both. Non-numeric keys never widen
            // the range. An empty "all" gives an empty index, and every tile is then NO.
            var minZoom = 20
            var maxZoom = 0
            val tileIndex = mutableMapOf<String, MutableMap<String, Array<Array<Int>>>>()
            val path = node.path("all")

            if (!path.isMissingNode) {
                for ((zoomLevel, tileRows) in path.fields()) {
                    val zoomInt = zoomLevel.toIntOrNull() ?: 20
                    minZoom = minOf(minZoom, zoomInt)
                    maxZoom = maxOf(maxZoom, zoomLevel.toIntOrNull() ?: 0)

                    val tilesAtZoom = mutableMapOf<String, Array<Array<Int>>>()
                    if (tileRows.isObject) {
                        for ((tileRowNumber, tileRow) in tileRows.fields()) {
                            val tileRowsArray = mutableListOf<Array<Int>>()
                            if (tileRow.isArray) {
                                for (row in tileRow) {
                                    val indexRow = mutableListOf<Int>()
                                    if (row.isArray) {
                                        for (number in row) {
                                            indexRow.add(number.asInt())
                                        }
                                    }
                                    // Non-array rows become empty ranges that the size check
                                    // skips.
                                    tileRowsArray.add(indexRow.toTypedArray())
                                }
                            }
                            tilesAtZoom[tileRowNumber] = tileRowsArray.toTypedArray()
                        }
                    }
                    tileIndex[zoomLevel] = tilesAtZoom
                }
            }

            return TileListData(tileIndex, minZoom, maxZoom)
        }
    }

    private class TileListData(
        val tileIndex: Map<String, Map<String, Array<Array<Int>>>>,
        val minZoom: Int,
        val maxZoom: Int
    )

}
