package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zendelix.mountnpass.R
import java.util.concurrent.TimeUnit

/**
 * The buddy beacon's stored state: whether the feature is set up, how long sending lasts (with
 * recording only, or until stopped), whether the beacon sends now and when it last sent, the
 * sending interval, and the followed beacons whose watching is paused.
 */
class BuddyBeaconSettings(context: Context) {

    /** AUTO: the beacon sends while a track is recorded. MANUAL: it sends from start until stopped. */
    enum class Mode { AUTO, MANUAL }

    private val context = context.applicationContext
    private val preferences = preferencesOf(this.context)

    fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) = preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()

    fun setOnboardingShown(shown: Boolean) = preferences.edit().putBoolean(KEY_ONBOARDING_SHOWN, shown).apply()

    /** The knowledge pages show again before the next use. */
    fun resetDialogs() = preferences.edit().remove(KEY_ENABLED).remove(KEY_ONBOARDING_SHOWN).apply()

    fun getMode(): Mode = if (preferences.getString(KEY_MODE, null) == Mode.MANUAL.name) Mode.MANUAL else Mode.AUTO

    fun setMode(mode: Mode) = preferences.edit().putString(KEY_MODE, mode.name).apply()

    /** The beacon service runs and sends. */
    fun isBeaconActive(): Boolean = preferences.getBoolean(KEY_ACTIVE, false)

    fun setBeaconActive(active: Boolean) = preferences.edit().putBoolean(KEY_ACTIVE, active).apply()

    /** Sending starts with the next recording. */
    fun isSendingScheduled(): Boolean = !isBeaconActive() && isEnabled() && getMode() == Mode.AUTO

    fun getLastSentTime(): Long = preferences.getLong(KEY_LAST_SENT_TIME, 0L)

    fun setLastSentTime(time: Long) = preferences.edit().putLong(KEY_LAST_SENT_TIME, time).apply()

    /** The interval in minutes, as the settings list offers it; null while none was picked. */
    var sendingInterval: String?
        get() = preferences.getString(context.getString(R.string.preference_key_buddy_beacon_sending_interval), null)
        set(value) = preferences.edit()
            .putString(context.getString(R.string.preference_key_buddy_beacon_sending_interval), value).apply()

    /** The interval in milliseconds; the list's third value while none was picked. */
    val sendInterval: Long
        get() = TimeUnit.MINUTES.toMillis(
            (sendingInterval ?: context.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[2]).toLong()
        )

    val pausedWatchingList: List<String>
        get() = preferences.getStringSet(KEY_PAUSED_WATCHING, null).orEmpty().sorted()

    fun isPaused(beaconId: String?): Boolean = beaconId != null && pausedWatchingList.contains(beaconId)

    fun pauseWatching(beaconIds: List<String>) = storePaused(pausedWatchingList + beaconIds)

    fun startWatching(beaconIds: List<String>) = storePaused(pausedWatchingList - beaconIds.toSet())

    private fun storePaused(ids: List<String>) = preferences.edit().putStringSet(KEY_PAUSED_WATCHING, ids.toSet()).apply()

    companion object {
        private const val KEY_ENABLED = "buddybeacon_enabled"
        private const val KEY_ONBOARDING_SHOWN = "buddybeacon_onboarding_shown"
        private const val KEY_MODE = "buddybeacon_pref_sending_duration"
        private const val KEY_ACTIVE = "buddybeacon_status_active"
        private const val KEY_LAST_SENT_TIME = "buddybeacon_last_sent_time"
        private const val KEY_PAUSED_WATCHING = "buddybeacon_paused_watching_list"

        private fun preferencesOf(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

        @JvmStatic
        fun registerOnSharedPreferenceChangeListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferencesOf(context).registerOnSharedPreferenceChangeListener(listener)

        @JvmStatic
        fun unregisterOnSharedPreferenceChangeListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferencesOf(context).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
