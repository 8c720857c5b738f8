package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.BuddyBeacon
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.UserConsentPreferenceViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * Hosts the sending-interval preference and a location-history preference rebuilt from each User
 * the view model emits.
 */
class BuddyBeaconPreferenceFragment : BasePreferenceFragment(), Observer<User> {

    private lateinit var viewModel: UserConsentPreferenceViewModel
    private var userProfile: User? = null
    private var locationHistoryPreference: ListPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(UserConsentPreferenceViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The loading state stays on until the first non-null User arrives in onChanged.
        setLoading(true)

        // Tied to the view lifecycle, so onChanged stops running once the view is destroyed.
        viewModel.userProfile().observe(viewLifecycleOwner, this)

        addSendingIntervalPreference()
    }

    private fun addSendingIntervalPreference() {
        val context = context
        ListPreference(context).also {
            it.key = getString(R.string.preference_key_buddy_beacon_sending_interval)
            preferenceScreen.addPreference(it)
            it.isPersistent = true
            it.title = getString(R.string.buddybeacon_settings_send)
            it.summary = getString(R.string.buddybeacon_settings_send)
            // Labels and entryValues come from the same array, so they pair up by index; each
            // value must parse as an Int or toInt throws.
            it.entries = resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values).map { minutes ->
                PlaceholderFormatter.from(requireContext(), R.plurals.minute_quantity, minutes.toInt()).format()
            }.toTypedArray()
            it.entryValues = resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)
            // falls back to the third interval value when nothing is stored yet
            it.value = BuddyBeaconSettings(it.context).sendingInterval
                ?: resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[2]
            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            it.isVisible = false
            // The listener returns true, so the ListPreference also stores the chosen value under
            // its key.
            it.onPreferenceChangeListener = SendingIntervalChangeListener(it)
        }
    }

    /**
     * A null User shows the error state with a reload action; a non-null one rebuilds the
     * location-history preference.
     */
    override fun onChanged(user: User?) {
        user?.let {
            setLoading(false)

            userProfile = user

            // drop the previous preference before adding one for the new user
            if (locationHistoryPreference != null) {
                preferenceScreen.removePreference(locationHistoryPreference!!)
                locationHistoryPreference = null
            }

            // When accountSettings or its buddyBeacon is null, no preference is added, the field
            // stays null and no change listener is attached.
            addLocationHistoryPreference(requireContext(), user.accountSettings)

        } ?: run {
            getLoadingStateView()?.run {
                state = LoadingStateView.LoadingState.ERRONEOUS
                message = getString(R.string.action_try_reload)
                setOnReloadClickListener { viewModel.reload() }
            }
        }
    }

    private fun addLocationHistoryPreference(context: Context, accountSettings: AccountSettings?) {
        accountSettings?.run {
            buddyBeacon?.apply {
                locationHistoryPreference = ListPreference(context).also {
                    preferenceScreen.addPreference(it)
                    it.key = "LocationHistory"
                    it.title = getString(R.string.buddybeacon_privacy_heading)
                    it.summary = getString(R.string.buddybeacon_privacy_heading)
                    // The when has a branch for every LocationHistory constant, so adding a
                    // constant needs a new label here.
                    it.entries = BuddyBeacon.LocationHistory.values().map { type ->
                        when (type) {
                            BuddyBeacon.LocationHistory.ALWAYS_VISIBLE -> getString(R.string.buddybeacon_privacy_always)
                            BuddyBeacon.LocationHistory.NEVER_VISIBLE -> getString(R.string.buddybeacon_privacy_never)
                            BuddyBeacon.LocationHistory.VISIBLE_WHILST_SENDING -> getString(R.string.buddybeacon_privacy_when_sending)
                        }
                    }.toTypedArray()
                    // entries and entryValues both walk values() in the same order, so each label
                    // lines up with its raw value.
                    it.entryValues = BuddyBeacon.LocationHistory.values().map { pushType -> pushType.mRawValue }.toTypedArray()
                    it.value = locationHistory?.mRawValue
                        ?: BuddyBeacon.LocationHistory.VISIBLE_WHILST_SENDING.mRawValue
                    it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                    it.isVisible = false
                }
            }
        }

        locationHistoryPreference?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                accountSettings?.run {
                    // A newValue matching no raw value gives a null LocationHistory; a null
                    // buddyBeacon gives a null locationhistory.
                    val locationhistory = buddyBeacon?.newBuilder()?.locationHistory(BuddyBeacon.LocationHistory.values().firstOrNull { it.mRawValue == newValue})?.build()

                    val newconsent = newBuilder()
                        .buddyBeacon(locationhistory)
                        .build()

                    // accountSettings is the one captured when this preference was built, and
                    // every new User rebuilds it; nothing is sent while userProfile is null.
                    val user = userProfile?.newBuilder()
                        ?.accountSettings(newconsent)
                        ?.build()

                    user?.run {
                        viewModel.updateData(user)
                    }
                }

                // The change is always accepted, even when no update was sent.
                return true
            }
        }
    }
}
