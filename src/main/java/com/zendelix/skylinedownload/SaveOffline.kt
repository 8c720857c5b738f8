/*
 * Collects the height and label tile names that cover requested areas and downloads them all in
 * one blocking call, reporting progress to an optional listener. Callers add areas with addBounds
 * first, and the listener's progress counts can be compared with getTotalCount. Sync timing is
 * tracked separately in a preferences store through isSyncNecessary and setHasSynced.
 */
package com.zendelix.skylinedownload

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.height.HeightProvider
import com.zendelix.label.LabelProvider
import com.zendelix.core.geo.Bounds
import com.zendelix.core.util.CancelCheck

class SaveOffline(context: Context) {
    val appContext: Context

    var listener: SaveOfflineProgress? = null

    var RADIUS: Int = 32000

    /**
     * Sets keep a tile that lies in several added areas from being counted or downloaded twice.
     */
    val heightTiles: HashSet<String> = HashSet()
    var labelTiles: HashSet<String> = HashSet()

    val skylinePreferences: SharedPreferences =
            context.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)

    init {
        HeightProvider.getInstance().init(context)
        LabelProvider.getInstance().init(context)
        appContext = context.applicationContext
    }

    fun addBounds(northLatitude: Double, eastLongitude: Double, southLatitude: Double, westLongitude: Double) {
        // With the default RADIUS of 32000, the rectangle is widened by 35200.0 before tiles are
        // listed.
        val bounds = Bounds(southLatitude, westLongitude, northLatitude, eastLongitude).expand(RADIUS * 1.1)
        heightTiles.addAll(HeightProvider.getTileNamesForRectangle(bounds))
        labelTiles.addAll(LabelProvider.getTileNamesForRectangle(bounds))
    }

    fun getTotalCount(): Int {
        return heightTiles.size + labelTiles.size
    }

    // A sync is due when it is not forbidden and the last one is more than ten seconds old.
    fun isSyncNecessary(): Boolean {
        // With no stored sync_time, the default 0 makes the gap the whole current time, so the
        // first check is due unless forbidden.
        return if (skylinePreferences.getBoolean("sync_forbidden", false)) {
            false
        } else System.currentTimeMillis() - skylinePreferences.getLong("sync_time", 0) > 10000
    }

    fun setHasSynced() {
        skylinePreferences.edit().putLong("sync_time", System.currentTimeMillis()).apply()
    }

    fun saveForOffline(): Boolean {
        var successCount = 0
        var failureCount = 0
        // Both providers' cancel checks defer to the listener, so without a listener these
        // downloads are never cancelled from here.
        HeightProvider.getInstance().downloadTiles(heightTiles, false, object : CancelCheck {
            override fun isCancelled(): Boolean {
                return if (listener != null) {
                    listener!!.isCancelled
                } else {
                    false
                }
            }
        }).map { aBoolean: Boolean? ->
            if (aBoolean == true) {
                successCount++
            } else {
                failureCount++
            }
            // The reported number counts finished tiles of both kinds, whether they succeeded or
            // not.
            listener?.onProgress(successCount + failureCount)
        }.mergeWith(LabelProvider.getInstance().downloadTiles(labelTiles, false, object : CancelCheck {
            override fun isCancelled(): Boolean {
                return if (listener != null) {
                    listener!!.isCancelled
                } else {
                    false
                }
            }
        }).map { aBoolean: Boolean? ->
            if (aBoolean == true) {
                successCount++
            } else {
                failureCount++
            }
            listener?.onProgress(successCount + failureCount)
        }).toBlocking().last()
        // A single failed tile makes the whole save report onError and return false.
        if (failureCount > 0) {
            listener?.onError()
            return false
        }
        listener?.onComplete()
        return true
    }
}
