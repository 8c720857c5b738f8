package com.zendelix.wearcommunication.requests.map

import com.google.gson.Gson
import java.nio.charset.StandardCharsets

/**
 * The watch's request for one map tile: the style, and the tile's x, y and zoom ("step").
 */
object TileRequest {
    const val PATH = "/map/tile"

    class TileDetails(val mapStyle: String, val x: Int, val y: Int, val step: Int) {
        fun toBytes(): ByteArray = Gson().toJson(this).toByteArray(StandardCharsets.UTF_8)

        companion object {
            @JvmStatic
            fun fromBytes(bytes: ByteArray): TileDetails =
                Gson().fromJson(String(bytes, StandardCharsets.UTF_8), TileDetails::class.java)
        }
    }
}
