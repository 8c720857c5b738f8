/*
 * Hosts a BuddyBeaconPreferenceFragment inside a module screen that has a toolbar. onCreateView
 * inflates the user-preference layout, sets up the toolbar and attaches the preference child. It
 * then passes the finished view to onViewAttached before returning it.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.BuddyBeaconPreferenceFragment

class EditBuddyBeaconPrivacyModuleFragment : ModuleFragment() {

    /**
     * Keeps the child fragment that is either restored or newly added in onCreateView.
     */
    private var preferenceFragment: BuddyBeaconPreferenceFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(
            R.layout.fragment_edit_user_preference_module, inflater, container
        )

        val toolbar = layout.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Reuses a child that the fragment manager restored after recreation, instead of adding a
        // second one to the same container.
        preferenceFragment = childFragmentManager.findFragmentById(R.id.fragment_container)
                as BuddyBeaconPreferenceFragment?
        if (preferenceFragment == null) {
            val fragment = BuddyBeaconPreferenceFragment()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            preferenceFragment = fragment
        }

        val view = layout.containerView
        // Called only after the toolbar and child fragment are in place, with the same view that
        // is returned.
        onViewAttached(view)
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(): EditBuddyBeaconPrivacyModuleFragment {
            return EditBuddyBeaconPrivacyModuleFragment().apply {
                // Only the title resource is passed as an argument.
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.buddybeacon_heading)
                }
            }
        }
    }
}
