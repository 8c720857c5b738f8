/*
 * Records which dialogs the user suppressed and how often each dialog was counted, in a private
 * SharedPreferences file. Suppressed names share one string set, while counts are separate int
 * entries keyed by DIALOG_SETTINGS_PRE_STRING plus the dialog name. Writes use apply, so later
 * reads on the same preferences see them at once.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

class DialogSettings(context: Context) {

    companion object {
        private const val DIALOG_SETTINGS_NAME = "dialog_settings"

        private const val SUPPRESSED_DIALOGS = "suppressed_dialogs"
        private const val DIALOG_SETTINGS_PRE_STRING = "dialog_settings_"
    }

    private val preferences = context.getSharedPreferences(DIALOG_SETTINGS_NAME, Context.MODE_PRIVATE)

    fun suppressDialog(dialogString: String) {
        with(suppressedDialogs()) {
            // Adding a name that is already suppressed leaves the stored set unchanged.
            add(dialogString)
            preferences.edit()
                .putStringSet(SUPPRESSED_DIALOGS, this)
                .apply()
        }
    }

    fun shouldShowDialog(dialogString: String): Boolean {
        return !suppressedDialogs().contains(dialogString)
    }

    /**
     * Clears only the suppression set; show counts are kept.
     */
    fun resetSuppressedDialogs() {
        preferences.edit()
            .remove(SUPPRESSED_DIALOGS)
            .apply()
    }

    private fun suppressedDialogs(): MutableSet<String> {
        // Works on a copy because the set returned by getStringSet must not be modified in place.
        return preferences.getStringSet(SUPPRESSED_DIALOGS, mutableSetOf())?.toMutableSet()
            ?: mutableSetOf()
    }

    fun increaseCountForDialog(dialogString: String) {
        val preferenceKey = DIALOG_SETTINGS_PRE_STRING + dialogString
        // A missing key reads as 0, so the first call stores 1.
        with(preferences.getInt(preferenceKey, 0)) {
            preferences.edit()
                .putInt(preferenceKey, this + 1)
                .apply()
        }
    }

    fun shouldShowDialogWithMaxCount(dialogString: String, maxCount: Int): Boolean {
        val preferenceKey = DIALOG_SETTINGS_PRE_STRING + dialogString
        // With maxCount 3, counts 0, 1 and 2 allow showing; after three increments, 3 < 3 is
        // false.
        return preferences.getInt(preferenceKey, 0) < maxCount
    }

    fun resetCountForAllDialogs() {
        // Only count keys start with the prefix; "suppressed_dialogs" does not, so suppressions
        // survive this reset.
        preferences.all
            .keys
            .filter { key ->
                key.startsWith(DIALOG_SETTINGS_PRE_STRING)
            }
            .toSet()
            .also { keys ->
                preferences.edit()
                    .apply {
                        for (key in keys) {
                            remove(key)
                        }
                    }
                    .apply()
            }
    }

}
