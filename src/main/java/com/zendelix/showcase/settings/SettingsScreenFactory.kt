package com.zendelix.showcase.settings

import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.ModuleFragment

/** Opens the account's membership screen of the settings as a module of its own. */
object SettingsScreenFactory {

    @JvmStatic
    fun newInstance(): ModuleFragment =
        SettingsCallbackFragment.newInstance(R.string.preference_key_account_membership_screen, R.string.settings_membership)
}
