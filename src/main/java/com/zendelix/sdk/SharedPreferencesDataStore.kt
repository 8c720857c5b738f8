/*
 * Stores string values for each module in Android SharedPreferences, turning each module and key
 * pair into one preference key through DataStore.makeKey. Writing null removes the key instead of
 * storing it. Writes are queued with apply, so reads see them at once while disk writes happen
 * asynchronously.
 */
package com.zendelix.sdk

import android.content.SharedPreferences

public class SharedPreferencesDataStore(
    private val preferences: SharedPreferences
) : DataStore {
    override fun setValue(moduleName: String?, key: String, value: String?) {
        if (value == null) {
            preferences.edit().remove(DataStore.makeKey(moduleName, key)).apply()
        } else {
            preferences.edit()
                .putString(DataStore.makeKey(moduleName, key), value)
                .apply()
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        // One editor collects every change, so the whole map is written by a single apply.
        val editor = preferences.edit()

        keyValuePairs.forEach { (key, value) ->
            if (value == null) {
                editor.remove(DataStore.makeKey(moduleName, key))
            } else {
                editor.putString(DataStore.makeKey(moduleName, key), value)
            }
        }

        editor.apply()
    }

    override fun clear() {
        preferences.edit().clear().apply()
    }

    override fun clear(moduleName: String?) {
        // A null module name wipes the whole preference file, not just keys made with a null
        // module.
        if (moduleName == null) {
            clear()
        } else {
            val editor = preferences.edit()
            // Only stored keys that start with this key, made from an empty key, are removed.
            val keyPrefix = DataStore.makeKey(moduleName, "")
            preferences.all
                .keys
                .filter { it.startsWith(keyPrefix) }
                .forEach { editor.remove(it) }
            editor.apply()
        }
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return preferences.getString(DataStore.makeKey(moduleName, key), null /* defValue */)
    }
}
