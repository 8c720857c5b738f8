package com.zendelix.skylinedownload

/**
 * Follows SaveOffline.saveForOffline: progress in tiles done, the outcome, and whether to stop.
 */
interface SaveOfflineProgress {
    val isCancelled: Boolean

    fun onProgress(count: Int)

    fun onError()

    fun onComplete()
}
