/*
 * Turns a top avalanche danger level into a localized description used as an icon's content
 * description. Levels 1 to 5 have their own strings.
 */
package com.zendelix.showcase.content.verbose

import android.content.Context
import com.zendelix.sdk.objects.ooi.DangerLevels
import com.zendelix.skyline.R

object AvalancheUtils {

    fun iconDescription(context: Context, dangerLevels: DangerLevels): String {
        // The bottom level is ignored. Any other top value, including 0, falls back to the unknown
        // string.
        return when (dangerLevels.top) {
            1 -> context.getString(com.zendelix.mountnpass.R.string.avalanche_dangerLevel_1)
            2 -> context.getString(com.zendelix.mountnpass.R.string.avalanche_dangerLevel_2)
            3 -> context.getString(com.zendelix.mountnpass.R.string.avalanche_dangerLevel_3)
            4 -> context.getString(com.zendelix.mountnpass.R.string.avalanche_dangerLevel_4)
            5 -> context.getString(com.zendelix.mountnpass.R.string.avalanche_dangerLevel_5)
            else -> context.getString(R.string.unknown)
        }
    }
}
