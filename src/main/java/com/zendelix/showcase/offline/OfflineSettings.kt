/*
 * Persists one offline-mode flag in a private preferences file, defaulting to off. Static helpers
 * let callers read the flag or register for its changes without keeping an instance.
 */
package com.zendelix.showcase.offline

import android.content.Context
import android.content.SharedPreferences

class OfflineSettings(context: Context) {

    private val preferences = context.getSharedPreferences("offline_settings", Context.MODE_PRIVATE)

    var offlineModeEnabled: Boolean
        get() = preferences.getBoolean(KEY_OFFLINE_MODE_ENABLED, false)
        set(value) {
            // The edit is skipped when the stored value already matches. For example, setting
            // false on a fresh file writes nothing.
            if (value != offlineModeEnabled) {
                preferences.edit().putBoolean(KEY_OFFLINE_MODE_ENABLED, value).apply()
            }
        }

    fun toggleOfflineMode() {
        offlineModeEnabled = !offlineModeEnabled
    }

    companion object {
        private const val KEY_OFFLINE_MODE_ENABLED = "offline_mode_enabled"

        @JvmStatic
        fun offlineModeEnabled(context: Context) = OfflineSettings(context).offlineModeEnabled

        @JvmStatic
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            // A throwaway instance is enough here because getSharedPreferences hands back the
            // shared object for this file name. The caller must keep its own reference to the
            // listener.
            OfflineSettings(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            OfflineSettings(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
