package com.zendelix.showcase.trackrecorder

import android.content.Context
import com.zendelix.datacollector.DataCollector

/**
 * The recorder's stored state: the recording's state and track, the template mode it follows and
 * whether it speaks.
 */
class TrackingSettings(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var state: DataCollector.State
        get() = preferences.getString(KEY_STATE, null)
            ?.let { runCatching { DataCollector.State.valueOf(it) }.getOrNull() } ?: DataCollector.State.STOPPED
        set(value) = preferences.edit().putString(KEY_STATE, value.name).apply()

    /** A recording exists, started or paused. */
    fun isRecording(): Boolean = state != DataCollector.State.STOPPED

    /** The id of the track being recorded, kept until the recording is stopped. */
    fun recordingTrackId(): String? = preferences.getString(KEY_TRACK_ID, null)

    fun setRecordingTrackId(id: String?) = preferences.edit().putString(KEY_TRACK_ID, id).apply()

    fun updateTemplateMode(templateMode: TrackingCoordinator.TemplateMode) =
        preferences.edit().putString(KEY_TEMPLATE_MODE, templateMode.name).apply()

    fun isSpeechEnabled(): Boolean = preferences.getBoolean(KEY_SPEECH, true)

    fun isNavigationSpeechEnabled(): Boolean = preferences.getBoolean(KEY_NAVIGATION_SPEECH, true)

    private companion object {
        const val NAME = "tracking_settings"
        const val KEY_STATE = "state"
        const val KEY_TRACK_ID = "recording_track_id"
        const val KEY_TEMPLATE_MODE = "template_mode"
        const val KEY_SPEECH = "speech_enabled"
        const val KEY_NAVIGATION_SPEECH = "navigation_speech_enabled"
    }
}
