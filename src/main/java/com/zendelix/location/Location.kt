package com.zendelix.location

import android.location.Location
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Takes the old and new location and decides if the new location
 * is better to use.
 */
fun Location.isBetterFix(other: Location?): Boolean {
    if (other == null) {
        return true
    }

    val timeDiff = time - other.time
    // Only the magnitude is used, so the limit is 180000 ms.
    val timeWeight = -3 // 3 minutes

    // A fix more than 3 minutes newer always wins and one more than 3 minutes older always loses,
    // whatever the accuracy.
    if (timeDiff > TimeUnit.MINUTES.toMillis(abs(timeWeight).toLong())) {
        // over the weighted time old, it's no longer the best
        return true
    } else if (timeDiff < -TimeUnit.MINUTES.toMillis(abs(timeWeight).toLong())) {
        // too far behind the existing time, it's no longer "newer"
        return false
    }

    val isNewer = timeDiff > 0

    // This is truncated to whole metres, and a lower value means more accurate; e.g. 5.9 against
    // 5.2 gives 0, which counts as equal.
    val accuracyDiff = (accuracy - other.accuracy).toInt()

    // In effect a fix wins if it is more accurate, or newer and equally accurate, or newer, at
    // most 200 worse and from the same provider. Equal times count as not newer.
    return when {
        // Accuracy is the same or worse...
        accuracyDiff >= 0
                // And it is not newer, or accuracy is strictly worse...
                && (!isNewer || accuracyDiff > 0)
                // And it is not newer, or much less accurate, or from another provider
                && (!isNewer || accuracyDiff > 200 || !hasSameProvider(other))
        -> {
            // No, it's no better here
            false
        }
        else -> true
    }
}

/**
 * Checks whether two providers are the same
 */
fun Location.hasSameProvider(other: Location?): Boolean {
    // Could be null == null, which is fine
    return provider == other?.provider
}
