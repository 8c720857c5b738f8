package com.zendelix.showcase.framework

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.preference.PreferenceManager
import com.zendelix.mountnpass.R

/**
 * Simply wrapper utility for all things Vibrator.
 */
object VibratorUtils {
    /**
     * Creates a normal (weak) single-shot vibration.
     */
    @JvmStatic
    fun vibrateUiAction(context: Context?) {
        vibrate(context, 100, 100)
    }

    /**
     * Creates a weak very short vibration to notify the user of something, like a button is pressed, a pin was dropped in map, etc.
     */
    @JvmStatic
    fun vibrateUiNotify(context: Context?) {
        vibrate(context, 100, 50)
    }

    /**
     * Creates a normal (weak) single-shot vibration for a long press event.
     */
    @JvmStatic
    fun vibrateLongPress(context: Context?) {
        vibrate(context, 200, 50)
    }

    /**
     * Does nothing when context is null, when the vibration preference is off (it counts as on if
     * never set), or when the device has no vibrator.
     */
    private fun vibrate(context: Context?, duration: Long, amplitude: Int?) {
        if (null == context || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.preference_key_app_general_enable_vibration),
                true
            )
        ) {
            return
        }

        (context.getSystemService(
            Context.VIBRATOR_SERVICE
        ) as? Vibrator)?.also { vibrator ->
            if (!vibrator.hasVibrator()) {
                return
            }

            // Amplitude is only honoured from API 26 via VibrationEffect; older versions vibrate
            // for the duration at fixed strength. A null amplitude falls back to the device
            // default.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        duration,
                        amplitude ?: VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                vibrator.vibrate(duration)
            }
        }
    }
}
