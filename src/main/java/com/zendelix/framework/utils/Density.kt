package com.zendelix.framework.utils

import android.content.res.Resources

/**
 * The screen density buckets; the string names the bucket in requests for images of that size.
 */
enum class Density(private val dpi: Int, private val bucket: String) {
    LDPI(120, "ldpi"),
    MDPI(160, "mdpi"),
    HDPI(240, "hdpi"),
    XHDPI(320, "xhdpi"),
    XXHDPI(480, "xxhdpi"),
    XXXHDPI(640, "xxxhdpi");

    fun densityString() = bucket

    companion object {
        @JvmField
        val DEFAULT = MDPI

        /** The smallest bucket that covers the screen's density. */
        @JvmStatic
        fun fromResources(resources: Resources): Density =
            values().firstOrNull { it.dpi >= resources.displayMetrics.densityDpi } ?: XXXHDPI
    }
}
