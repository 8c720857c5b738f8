/*
 * Packs a set of launch settings into an Android Bundle. Subclasses supply the nine protected
 * values, and toBundle writes each one under its key constant from the companion object. A
 * receiver reads a value back with the same key, so the keys form the contract between sender and
 * reader.
 */
package com.zendelix.skyline

import android.os.Bundle

abstract class SkylineLaunchConfig {
    protected abstract val userLikesImperialUnits: Boolean
    protected abstract val persistSkylinePhotos: Boolean
    /**
     * May be null; putString then stores a null entry under its key.
     */
    protected abstract val fileProviderAuthority: String?
    protected abstract val fabColor: Int
    protected abstract val isDebugOptionEnabled: Boolean
    protected abstract val isFirebaseAnalyticsEnabled: Boolean
    protected abstract val screenshotWatermark: Int
    protected abstract val textColor: Int
    protected abstract val iconOnWhiteColor: Int

    /**
     * Each call builds a fresh Bundle from the properties' current values, so later changes do not
     * reach bundles already built.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putBoolean(KEY_PERSIST_SKYLINE_PHOTOS, persistSkylinePhotos)
            putBoolean(KEY_IMPERIAL_UNITS, userLikesImperialUnits)
            putString(KEY_FILE_PROVIDER_AUTHORITY, fileProviderAuthority)
            putInt(KEY_FAB_COLOR, fabColor)
            putInt(KEY_TEXT_COLOR, textColor)
            putInt(KEY_ICON_ON_WHITE_COLOR, iconOnWhiteColor)
            putBoolean(KEY_DEBUG_OPTION_ENABLED, isDebugOptionEnabled)
            putBoolean(KEY_FIREBASE_ANALYTICS_ENABLED, isFirebaseAnalyticsEnabled)
            putInt(KEY_SCREENSHOT_WATERMARK, screenshotWatermark)
        }
    }

    /**
     * Receivers read values with these strings, so renaming one breaks any reader still using the
     * old key.
     */
    companion object {
        const val KEY_PERSIST_SKYLINE_PHOTOS = "persist_skyline_photos"
        const val KEY_IMPERIAL_UNITS = "imperial_units"
        const val KEY_FILE_PROVIDER_AUTHORITY = "file_provider_authority"
        const val KEY_FAB_COLOR = "fab_color"
        const val KEY_DEBUG_OPTION_ENABLED = "debug_option_enabled"
        const val KEY_FIREBASE_ANALYTICS_ENABLED = "firebase_analytics_enabled"
        const val KEY_SCREENSHOT_WATERMARK = "screenshot_watermark"
        const val KEY_TEXT_COLOR = "text_color"
        const val KEY_ICON_ON_WHITE_COLOR = "icon_on_white_color"
    }
}
