package com.zendelix.showcase

import android.content.Context

/**
 * The developer options of a debuggable build (OAApplication.getDeveloperSettings gives null in
 * any other). Each is a flag in its own preferences, switched by a command typed into the search
 * field: "#dev <option> on" or "#dev <option> off", e.g. "#dev mode on".
 */
class DeveloperSettings(context: Context) {

    private val preferences = context.getSharedPreferences("developer_settings", Context.MODE_PRIVATE)

    fun isDeveloperModeEnabled(): Boolean = flag("mode")

    fun isNavigationEnabled(): Boolean = flag("navigation")

    fun shouldHideAds(): Boolean = flag("hide_ads")

    fun forcePurchases(): Boolean = flag("force_purchases")

    fun forceProAccountUpgrades(): Boolean = flag("force_upgrades")

    fun forceReload(): Boolean = flag("force_reload")

    fun skipSnapToNetwork(): Boolean = flag("skip_snap")

    val isVoiceOutputEnabled: Boolean get() = flag("voice_output")

    val isLocationSimulated: Boolean get() = flag("simulate_location")

    private fun flag(option: String) = preferences.getBoolean(option, false)

    /**
     * Applies a developer command; true when the query was one (it is then not searched).
     */
    fun handleDeveloperCommand(query: String?): Boolean {
        val words = query?.trim()?.split(Regex("\\s+")) ?: return false
        if (words.size != 3 || words[0] != COMMAND || words[1] !in OPTIONS || words[2] !in setOf("on", "off")) {
            return false
        }
        preferences.edit().putBoolean(words[1], words[2] == "on").apply()
        return true
    }

    companion object {
        private const val COMMAND = "#dev"
        private val OPTIONS = setOf("mode", "navigation", "hide_ads", "force_purchases", "force_upgrades",
            "force_reload", "skip_snap", "voice_output", "simulate_location")

        /** A query of nothing but blanks searches nothing. */
        @JvmStatic
        fun isEmptyQuery(query: String?): Boolean = query.isNullOrBlank()
    }
}
