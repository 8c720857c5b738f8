/*
 * Sorts a beacon's age into one of four levels, each with a color resource. One classifier uses
 * fixed thresholds; the other shifts them by the beacon's send interval.
 */
package com.zendelix.showcase.buddybeacon

import androidx.annotation.ColorRes
import com.zendelix.mountnpass.R

enum class Staleness {
    FRESH,
    RECENT,
    STALE,
    OLD,
    ;

    @get:ColorRes
    val colorResId: Int
        get() = when (this) {
            FRESH -> R.color.oa_map_position_color
            RECENT -> R.color.oa_orange
            STALE -> R.color.oa_red_delete
            OLD -> R.color.oa_gray_9f
        }

    companion object {
        /**
         * The thresholds work out to 90, 300 and 86400.
         */
        private const val FRESH_UP_TO_SECONDS: Long =
            2 * 45 // how long until a beacon is considered 'recently' updated?
        private const val RECENT_UP_TO_SECONDS: Long =
            5 * 60 // how long until a beacon is considered 'stale'?
        private const val STALE_UP_TO_SECONDS: Long =
            24 * 60 * 60 // how long until a beacon is considered 'old'?

        /**
         * The ranges share their endpoints, and when takes the first match, so age equal to
         * interval is FRESH. With interval 60: 300 is RECENT, 400 is STALE, and a negative age is
         * OLD.
         */
        fun getBeaconSendingStalenessColorResId(age: Long, interval: Long) = when (age) {
            in 0..interval -> FRESH
            in interval..interval + RECENT_UP_TO_SECONDS -> RECENT
            in interval + RECENT_UP_TO_SECONDS..STALE_UP_TO_SECONDS -> STALE
            else -> OLD
        }

        @JvmStatic
        fun getStalenessColorResId(age: Long) =
            when (age) {
                in 0..FRESH_UP_TO_SECONDS -> FRESH
                in FRESH_UP_TO_SECONDS..RECENT_UP_TO_SECONDS -> RECENT
                in RECENT_UP_TO_SECONDS..STALE_UP_TO_SECONDS -> STALE
                else -> OLD
            }
    }
}
