/*
 * Shows one consent attribute of the user's profile as a screen of switches and sends each toggle
 * back through the view model. The fragment observes the view model's user profile LiveData, and
 * every emission goes through bindUser. bindUser reads the consent name and summary flag that
 * newInstance put in the arguments, finds the matching attribute and rebuilds the preference
 * screen. A null emission turns the loading view into an error state with a reload action. Each
 * switch builds an updated user with the changed setting and hands it to the view model.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentOption
import com.zendelix.sdk.objects.ooi.ConsentSection
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.UserConsentPreferenceViewModel
import com.zendelix.showcase.framework.views.LoadingStateView

class UserConsentPreferenceFragment : BasePreferenceFragment(), Observer<User?> {
    private lateinit var viewModel: UserConsentPreferenceViewModel

    /**
     * Holds the latest bound profile. Switch listeners build updates from this field when they
     * fire, not from the profile that existed when the switch was created.
     */
    private var user: User? = null
    private var consentType: String? = null
    /**
     * Nullable because arguments?.getBoolean yields null when there are no arguments. For that
     * reason the flag is only ever compared with true.
     */
    private var preferenceCategoryWithSummary: Boolean? = false

    override fun onChanged(it: User?) {
        bindUser(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so the observed LiveData is reached through
        // it.
        viewModel = ViewModelProvider(this).get(UserConsentPreferenceViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The loading state stays until bindUser receives a non-null user.
        setLoading(true)
        // Observing with viewLifecycleOwner ends delivery when the view is destroyed; this
        // fragment is itself the Observer.
        viewModel.userProfile().observe(viewLifecycleOwner, this)
    }

    fun bindUser(user: User?) {
        if (user != null) {
            setLoading(false)

            this.user = user

            // Arguments are read again on every bind. getBoolean yields false if the key is
            // missing.
            consentType = arguments?.getString(CONSENT_PREFERENCE_TYPE)
            preferenceCategoryWithSummary = arguments?.getBoolean(CONSENT_PREFERENCE_CATEGORY_WITH_SUMMARY)

            // Attribute names are compared with the rawValue that newInstance stored. When nothing
            // matches, the result is null and populateScreen leaves the screen untouched.
            val consentAttribute: ConsentAttribute? =
                user.getConsentAttributes()?.find { it.getName() == consentType }

            populateScreen(consentAttribute, preferenceCategoryWithSummary == true)
        } else {
            getLoadingStateView()?.state = LoadingStateView.LoadingState.ERRONEOUS
            getLoadingStateView()?.message = getString(R.string.action_try_reload)
            // Reload goes through the view model, so the next emission arrives through onChanged
            // again.
            getLoadingStateView()?.setOnReloadClickListener(View.OnClickListener { viewModel.reload() })
        }
    }

    private fun populateScreen(consentAttribute: ConsentAttribute?, withSummary: Boolean) {
        if (consentAttribute == null) return

        // Clearing first lets every emission, including those that follow updateData, rebuild the
        // screen instead of appending duplicates.
        preferenceScreen.removeAll()
        setDivider(null)

        // Top description of the consent group
        if (consentAttribute.description != null) {
            // Uses an empty title, so only the attribute description shows, in the normal layout.
            preferenceScreen.addPreference(createCategory(requireContext(), "", consentAttribute.description, false))
        }

        for (consentSection: ConsentSection in consentAttribute.sections) {
            // Display the sections, if any
            if (consentSection.title != null) {
                preferenceScreen.addPreference(
                    createCategory(
                        requireContext(),
                        consentSection.title,
                        consentSection.description,
                        false
                    )
                )
            }
            // Example: with withSummary true and a description present, the category gets the
            // no-title layout with the description as its summary. With withSummary false, the
            // summary is null and the normal layout is used.
            for (consentOption: ConsentOption in consentSection.options) {
                // Create a category for each option
                val category: PreferenceCategory = createCategory(
                    requireContext(), consentOption.title,
                    if (withSummary) consentOption.description else null,
                    consentOption.description != null && withSummary
                )
                preferenceScreen.addPreference(category)
                // Settings of the option will be displayed under the category
                for (consentSetting: ConsentSetting in consentOption.settings) {
                    // The option description is passed in so that settings without a title can use
                    // it as their title.
                    addSwitchPreference(requireContext(), consentSetting, consentOption.description, category)
                }
            }
        }
    }

    /**
     * The flag only chooses between two layouts; title and summary are set as given and may be
     * null.
     */
    private fun createCategory(
        context: Context,
        title: String?,
        description: String?,
        showSummaryWithNoTitle: Boolean
    ): PreferenceCategory {
        val category = PreferenceCategory(context)
        // Prepare layout of the category according to requirement
        if (showSummaryWithNoTitle) {
            category.setLayoutResource(R.layout.preference_category_with_summary_no_title)
        } else {
            category.setLayoutResource(R.layout.preference_category_with_summary)
        }
        category.title = title
        category.summary = description
        return category
    }

    private fun addSwitchPreference(
        context: Context,
        consentSetting: ConsentSetting,
        description: String?,
        category: PreferenceCategory
    ) {
        val switchPreference = SwitchPreference(context)
        // Not persistent, so the checked state is not written to shared preferences; it always
        // comes from consentSetting.
        switchPreference.isPersistent = false
        category.addPreference(switchPreference)
        switchPreference.key = consentSetting.getKey()
        switchPreference.title = consentSetting.getTitle() ?: description
        switchPreference.isChecked = consentSetting.getValue()
        switchPreference.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                // Create a builder of User, use builder to update consent setting with the new value
                val newUser = user?.newBuilder()
                    ?.updateConsentSetting(consentSetting.newBuilder().value(newValue as Boolean).build())
                    ?.build()
                // Save the updated user profile
                if (newUser != null) {
                    viewModel.updateData(newUser)
                }
                // Returning true accepts the toggle, so the switch shows the new state even when
                // user is null and nothing is saved.
                true
            }
    }

    /**
     * rawValue is the string that newInstance stores and that bindUser matches against attribute
     * names.
     */
    enum class ConsentAttributeName(val rawValue: String) {
        NOTIFICATIONS("notif"),
        PRIVACY("privacy");
    }

    companion object {
        private const val CONSENT_PREFERENCE_TYPE = "consent_preference_type"
        private const val CONSENT_PREFERENCE_CATEGORY_WITH_SUMMARY = "consent_preference_category_with_summary"

        /**
         * Both values go into the arguments bundle, which Android keeps when it recreates the
         * fragment, while plain fields are lost.
         */
        fun newInstance(
            consentName: ConsentAttributeName,
            skipTerms: Boolean
        ): UserConsentPreferenceFragment {
            val args = Bundle()
            args.putString(CONSENT_PREFERENCE_TYPE, consentName.rawValue)
            // Skipping the terms leaves the option descriptions out.
            args.putBoolean(CONSENT_PREFERENCE_CATEGORY_WITH_SUMMARY, !skipTerms)

            val fragment = UserConsentPreferenceFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
