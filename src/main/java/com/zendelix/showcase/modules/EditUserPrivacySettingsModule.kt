/*
 * Shows the privacy consent screen as a module fragment whose container holds a
 * UserConsentPreferenceFragment child, created for the privacy consent with skipTerms set to
 * false.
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
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.settings.UserConsentPreferenceFragment

class EditUserPrivacySettingsModule : ModuleFragment() {

    private var preferenceFragment: UserConsentPreferenceFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_user_privacy_settings_module, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The lookup by container id reuses a child restored after recreation; the nullable cast
        // still throws if another fragment type sits in the container.
        preferenceFragment = childFragmentManager
            .findFragmentById(R.id.fragment_container) as UserConsentPreferenceFragment?
        if (LocationConverter.canCommitTransaction(this) && preferenceFragment == null) {
            val fragment = UserConsentPreferenceFragment.newInstance(
                consentName = UserConsentPreferenceFragment.ConsentAttributeName.PRIVACY,
                skipTerms = false,
            )
            // The child is added only when commits are allowed. Because the transaction has not
            // run yet when this returns, the new instance is kept directly in the field.
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            preferenceFragment = fragment
        }

        val view = layoutHolder.containerView
        onViewAttached(view)

        return view
    }

    companion object {
        /**
         * The title comes from the community privacy string and is stored under module_title_id.
         */
        @JvmStatic
        fun newInstance(): EditUserPrivacySettingsModule {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.community_privacy)
            return EditUserPrivacySettingsModule().apply {
                arguments = bundle
            }
        }
    }
}
