/*
 * Copies each newly chosen sending interval into BuddyBeaconSettings as a string.
 */
package com.zendelix.showcase.settings

import androidx.preference.ListPreference
import androidx.preference.Preference
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings

internal class SendingIntervalChangeListener internal constructor(private val preference: ListPreference) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(changedPreference: Preference?, newValue: Any?): Boolean {
        // Uses the stored preference's context; a null newValue is written as the text "null".
        BuddyBeaconSettings(preference.context).sendingInterval = newValue.toString()
        // Returning true lets the list keep the new value.
        return true
    }

}
