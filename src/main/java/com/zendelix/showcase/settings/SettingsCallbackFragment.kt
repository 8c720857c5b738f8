/*
 * Hosts the settings screens in its child container. onCreateView adds the first screen only once,
 * and the root of that screen is chosen by a string resource id argument. Each nested preference
 * screen then replaces the current one and is recorded on a named back stack entry. Dialog results
 * arrive in onClick, sorted by dialog tag, and the logout path reaches into the hosted
 * SettingsFragment to start a LogoutFragment and show its loading state.
 */
package com.zendelix.showcase.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.showcase.community.ProLandingSliderDialogFragment
import com.zendelix.showcase.community.login.LogoutFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.viewmodel.SettingsViewModel

/**
 * The settings module (menu key "settings"): hosts a [SettingsFragment] (or, for the membership
 * screen, the membership offer), opens nested preference screens on its own back stack and
 * answers the dialogs the settings show (resync, version, sign out).
 */
class SettingsCallbackFragment : ModuleFragment(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
    AlertDialogFragment.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // the membership offer's Close closes the screen
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                // This is skipped while this fragment is itself being removed or has saved its
                // state, so tearing down the whole module does not request another close.
                if (f is ProLandingSliderDialogFragment && !isRemoving && !isStateSaved) fragmentNavigator.closeFragment()
            }
        }, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_user_privacy_settings_module, inflater, container)
        setupToolbar(layout.findView<Toolbar>(R.id.toolbar))
        // After recreation the fragment manager restores the child, so a screen is added only on
        // the first creation.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // A missing or zero id means no root key, so the full settings open.
            val rootKey = arguments?.getInt(ARG_ROOT_KEY_ID)?.takeIf { it != 0 }?.let { getString(it) }
            // the membership screen is the offer of the account's membership (Pro, or Pro+ for a Pro member)
            val screen = if (rootKey == getString(R.string.preference_key_account_membership_screen)) ProLandingSliderDialogFragment.newInstance() else settingsScreen(rootKey)
            childFragmentManager.beginTransaction().add(R.id.fragment_container, screen).commit()
        }
        val view = layout.containerView
        onViewAttached(view)
        return view
    }

    private fun settingsScreen(rootKey: String?) = SettingsFragment().apply {
        // PreferenceFragmentCompat reads this argument to open the screen with that key instead of
        // the root screen.
        arguments = Bundle().apply { putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey) }
    }

    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        // The entry is named by the preference key, so Back returns to the previous screen;
        // returning true tells the caller the screen change was handled.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, settingsScreen(pref.key), pref.key)
            .addToBackStack(pref.key)
            .commit()
        return true
    }

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        when (dialog.tag) {
            "reset_sync" -> if (which == DialogInterface.BUTTON_POSITIVE) {
                ViewModelProvider(this).get(SettingsViewModel::class.java).triggerResync()
            }
            "version_info_dialog_fragment" -> if (which == DialogInterface.BUTTON_NEGATIVE) {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.version_info), AppVersionInfo.getFullSummary(requireContext())))
            }
            "logout_dialog" -> if (which == DialogInterface.BUTTON_POSITIVE) {
                // The logout runs only when the hosted screen is a SettingsFragment, and the tag
                // check stops a second confirmation from adding another LogoutFragment while one
                // is running.
                val settings = childFragmentManager.findFragmentById(R.id.fragment_container) as? SettingsFragment ?: return
                if (settings.childFragmentManager.findFragmentByTag("logout_fragment") == null) {
                    settings.childFragmentManager.beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commit()
                    // Hides the list behind the loading view of the settings screen.
                    settings.setLoading(true)
                }
            }
        }
    }

    companion object {
        private const val ARG_ROOT_KEY_ID = "settings_root_key_id"

        /** A settings module opened at the preference screen whose key is the string [rootKeyId]. */
        @JvmStatic
        fun newInstance(rootKeyId: Int, titleId: Int) = SettingsCallbackFragment().apply {
            arguments = Bundle().apply {
                // A zero rootKeyId opens the full settings, because onCreateView treats zero as no
                // root.
                putInt(ARG_ROOT_KEY_ID, rootKeyId)
                putInt("module_title_id", titleId)
            }
        }
    }
}
