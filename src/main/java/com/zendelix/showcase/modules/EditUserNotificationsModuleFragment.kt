/*
 * Shows the notifications consent screen as a module fragment whose container holds a
 * UserConsentPreferenceFragment child, created for the notifications consent with skipTerms set to
 * true.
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

class EditUserNotificationsModuleFragment : ModuleFragment() {

    private var preferenceFragment: UserConsentPreferenceFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Looking up by container id finds a child restored after recreation, so no second one is
        // added; the cast throws if a different fragment type occupies that container.
        preferenceFragment = childFragmentManager
            .findFragmentById(R.id.fragment_container) as UserConsentPreferenceFragment?
        if (LocationConverter.canCommitTransaction(this) && preferenceFragment == null) {
            val fragment = UserConsentPreferenceFragment.newInstance(
                consentName = UserConsentPreferenceFragment.ConsentAttributeName.NOTIFICATIONS,
                skipTerms = true,
            )
            // commit() is asynchronous, so a lookup right after it would still return null; the
            // field is therefore set straight from the new instance.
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
         * The title comes from the notifications string and is stored under module_title_id.
         */
        @JvmStatic
        fun newInstance(): EditUserNotificationsModuleFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.notifications)
            return EditUserNotificationsModuleFragment().apply {
                arguments = bundle
            }
        }
    }
}
