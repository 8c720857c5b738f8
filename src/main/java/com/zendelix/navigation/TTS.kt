package com.zendelix.navigation

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
import android.media.AudioManager.STREAM_MUSIC
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeech.QUEUE_ADD
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.annotation.StringRes
import java.util.Collections
import java.util.Locale
import java.util.UUID

/**
 * Wrapper around Androids TextToSpeech class which takes care about audio focus.
 *
 * Create an object and call [initialize].
 * Call [shutdown] when it is no longer needed.
 */
class TTS(private val context: Context) : AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener {
    private var initialized: Boolean = false

    private var textToSpeech: TextToSpeech? = null

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Ids of utterances queued by speak that have not yet finished. Audio focus is released only
     * once this is empty. The "_silence" ids are never added.
     */
    private val openUtterances: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val isSpeaking: Boolean
        get () {
            return textToSpeech?.isSpeaking ?: false
        }

    /**
     * Should be called before any operations are performed.
     * Call it during onCreate in your activity/fragment/service.
     */
    fun initialize() {
        textToSpeech = TextToSpeech(context, this)
        textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
            }

            // This also fires for the "_silence" utterance. Its id is not in the list, so the
            // remove does nothing, and focus stays held while the main utterance id is still
            // present.
            override fun onDone(utteranceId: String) {
                openUtterances.remove(utteranceId)
                abandonAudioFocusIfAllUtterancesFinished()
            }

            override fun onError(utteranceId: String) {
                openUtterances.remove(utteranceId)
                abandonAudioFocusIfAllUtterancesFinished()
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                if (utteranceId != null) {
                    openUtterances.remove(utteranceId)
                }
                abandonAudioFocusIfAllUtterancesFinished()
            }

            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                if (utteranceId != null) {
                    openUtterances.remove(utteranceId)
                }
                abandonAudioFocusIfAllUtterancesFinished()
            }
        })
    }

    /**
     * Should be called after everything is done.
     * Call it if your activity/fragment/service is destroyed.
     */
    fun shutdown() {
        // Resetting the flag makes speak return false after shutdown without touching the released
        // engine.
        initialized = false
        openUtterances.clear()
        abandonAudioFocus()
        textToSpeech?.shutdown()
    }

    override fun onInit(status: Int) {

        // A language is chosen only when the engine started. The app language is tried first, then
        // the device default. If neither is available, the engine keeps its own default.
        initialized = status == TextToSpeech.SUCCESS

        val userDefaultTTSLocale = Locale.forLanguageTag(context.resources.getString(R.string.app__system_language_code))
        val userDefaultTTSAvailable = textToSpeech?.isLanguageAvailable(userDefaultTTSLocale)
        val systemDefaultTTSAvailable = textToSpeech?.isLanguageAvailable(Locale.getDefault())

        if (!initialized) {
            Log.e(javaClass.name, "Error while initializing tts engine")
        } else if (userDefaultTTSAvailable != null && (userDefaultTTSAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                userDefaultTTSAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE ||
                userDefaultTTSAvailable == TextToSpeech.LANG_AVAILABLE)) {
            textToSpeech?.language = userDefaultTTSLocale
        } else if (systemDefaultTTSAvailable != null &&
                (systemDefaultTTSAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                        systemDefaultTTSAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE ||
                        systemDefaultTTSAvailable == TextToSpeech.LANG_AVAILABLE)) {
            textToSpeech?.language = Locale.getDefault()
        }
    }

    /**
     * Adds the text of the given string resource to the text-to-speech engine queue.
     *
     * @param text The string resource to speak.
     * @param queueMode The queue mode.
     *
     * @return true if the engine is initialized, false otherwise.
     */
    fun speak(@StringRes text: Int, queueMode: Int = TextToSpeech.QUEUE_ADD): Boolean {
        return speak(context.getString(text), queueMode)
    }

    /**
     * Adds the given text to the text-to-speech engine queue.
     *
     * @param text The text to speak.
     * @param queueMode The queue mode.
     *
     * @return true if the engine is initialized, false otherwise.
     */
    fun speak(text: String, queueMode: Int = TextToSpeech.QUEUE_ADD): Boolean {
        // Audio focus is requested on every call, before the text is queued, so other audio ducks
        // for the whole utterance.
        return if (initialized) {
            // API 26 and above need an AudioFocusRequest. Older versions use the stream-based
            // call.
            if (SDK_INT >= O) {
                val audioFocusRequest = AudioFocusRequest.Builder(AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setOnAudioFocusChangeListener(this)
                        .build()
                audioManager.requestAudioFocus(audioFocusRequest)
            } else {
                audioManager.requestAudioFocus(this, STREAM_MUSIC, AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            }

            // The id is added before queueing so that a completion callback for it always finds it
            // to remove.
            val utteranceId = UUID.randomUUID().toString()
            openUtterances.add(utteranceId)

            // A short period of silence is queued before the spoken text.
            textToSpeech?.playSilentUtterance(100L, QUEUE_ADD, "${utteranceId}_silence")

            textToSpeech?.speak(text, queueMode, null, utteranceId)
            true
        } else {
            false
        }
    }

    private fun abandonAudioFocusIfAllUtterancesFinished() {
        if (openUtterances.isEmpty()) {
            abandonAudioFocus()
        }
    }

    private fun abandonAudioFocus() {
        if (SDK_INT >= O) {
            val audioFocusRequest = AudioFocusRequest.Builder(AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setOnAudioFocusChangeListener(this)
                    .build()
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(this)
        }
    }

    /**
     * Focus changes are ignored, so speech is not paused or stopped when focus is lost.
     */
    override fun onAudioFocusChange(focusChange: Int) {

    }

    companion object {
        const val CHECK_TTS_REQUEST_CODE = 2405
    }
}
