package com.zendelix.showcase.settings

import android.content.Context

/** Remembers whether the Skyline onboarding was seen; [reset] (from "reset dialogs") shows it again. */
class SettingsResetTask(context: Context) {

    private val preferences = context.getSharedPreferences("skyline_settings", Context.MODE_PRIVATE)

    var isOnboardingSeen: Boolean
        get() = preferences.getBoolean(KEY_ONBOARDING_SEEN, false)
        set(seen) = preferences.edit().putBoolean(KEY_ONBOARDING_SEEN, seen).apply()

    fun reset() = preferences.edit().clear().apply()

    private companion object {
        const val KEY_ONBOARDING_SEEN = "onboarding_seen"
    }
}
