/*
 * Builds the app's settings screen from an XML preference tree and wires each entry to its action.
 * Each entry either opens a module screen through the parent fragment's navigator, shows a dialog
 * through the parent's showDialog, updates a stored setting, or changes its own summary text. The
 * account section starts hidden and is rebuilt by updateAccountSection whenever the user-profile
 * LiveData emits, which is observed only on the screens listed in getStartupScreenKeys. Changing
 * the developer API server can add a headless LogoutFragment; its onLogoutResult callback reloads
 * the profile, which flows back into updateAccountSection. A private LifecycleOwner tied to the
 * view's lifetime keeps that observation limited to the visible view.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.zendelix.mountnpass.R;
import com.zendelix.format.PlaceholderFormatter;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.Configuration.ApiServer;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.CrashlyticsAccess;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.viewmodel.PreferenceViewModel;
import de.psdev.licensesdialog.LicensesDialogFragment;
import com.zendelix.showcase.billing.PurchaseSettings;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.community.image.ImageIntent;
import com.zendelix.showcase.community.login.LogoutFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.EditBuddyBeaconPrivacyModuleFragment;
import com.zendelix.showcase.modules.EditUserNotificationsModuleFragment;
import com.zendelix.showcase.modules.EditUserPrivacySettingsModule;
import com.zendelix.showcase.modules.LostPasswordModuleFragment;
import com.zendelix.showcase.modules.OfflineDownloadFragments;
import com.zendelix.showcase.offline.content.OfflineContentType;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Doubles as the observer of the user profile (onChanged) and as the listener that the child
 * LogoutFragment reports to (onLogoutResult).
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Observer<User>, LogoutFragment.LogoutListener {

    /**
     * Created in onCreate and scoped to this fragment, so the same profile LiveData is observed
     * and reloaded in onActivityCreated and onLogoutResult.
     */
    private PreferenceViewModel viewModel;
    /**
     * The list view built by the superclass; setLoading hides it while the loading indicator is
     * busy.
     */
    private View rootView;
    private LoadingStateView loadingView;
    /**
     * Tracks the view's lifetime, not the fragment's: it is moved to CREATED in onViewCreated and
     * to DESTROYED in onDestroyView, then replaced with a fresh holder for the next view.
     */
    private LifecycleHolder lifecycleHolder = new LifecycleHolder();

    /**
     * A minimal LifecycleOwner whose registry is driven entirely by the fragment's lifecycle
     * overrides below; it holds no state beyond that registry.
     */
    static class LifecycleHolder implements LifecycleOwner {

        private final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return getRegistry();
        }

        @NonNull
        public LifecycleRegistry getRegistry() {
            return registry;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onActivityCreated and onLogoutResult, which both dereference viewModel.
        viewModel = new ViewModelProvider(this).get(PreferenceViewModel.class);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey selects which nested screen of the same XML this instance shows, so every lookup
        // below may return null when its entry lives on another screen; that is why each one is
        // null-checked.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // ACCOUNT
        PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        if (accountCategory != null) {
            // Every account entry is hidden first; updateAccountSection applies the per-entry
            // state once the user profile has arrived.
            for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                accountCategory.getPreference(i).setVisible(false);
            }

            // With the community feature off, both the account and app categories are hidden
            // completely, not just their children.
            if (!getResources().getBoolean(R.bool.community__enabled)) {
                accountCategory.setVisible(false);
                PreferenceCategory appCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_category));
                appCategory.setVisible(false);
            }

            // When the account category is shown, the buddy-beacon screen entry is hidden here;
            // while the user is logged in, updateAccountSection makes every non-sign-in account
            // entry visible again.
            if (getResources().getBoolean(R.bool.buddy_beacon__enabled)
                && accountCategory.isVisible()) {
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_buddybeacon_screen)).setVisible(false);
            }
        }

        // Sync the summary for the "Distance Unit System" preference with the current setting
        Preference distanceUnitPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_distance_unit_system));
        // Binding replaces any change listener the preference already had, so a preference gets
        // either a summary listener or a custom one, never both.
        if (distanceUnitPreference != null) {
            bindPreferenceSummary(distanceUnitPreference);
        }

        // Sync the summary for the "Temperature Unit System" preference with the current setting
        Preference temperatureUnitPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_temperature_unit_system));
        if (temperatureUnitPreference != null) {
            bindPreferenceSummary(temperatureUnitPreference);
        }

        // GENERAL
        SwitchPreference saveImagesPreference = (SwitchPreference) getPreferenceManager().findPreference((CharSequence) getString(R.string.preference_key_app_general_save_images_to_storage));
        if (saveImagesPreference != null) {
            // A preference holds a single change listener, so this switch is not also given a
            // summary binding.
            saveImagesPreference.setOnPreferenceChangeListener(this::onSaveImagesChanged);
        }
        // Called once here for the initial hint text; later refreshes come from
        // onSaveImagesChanged.
        updateSaveImagesHint();

        // GENERAL
        SwitchPreference mobileDataSyncPreference = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
        if (mobileDataSyncPreference != null) {
            // The switch value is also pushed into the sync repository, because the repository
            // keeps its own copy of this flag.
            mobileDataSyncPreference.setOnPreferenceChangeListener(this::onMobileDataSyncChanged);
        }

        // GENERAL (app)
        Preference resetDialogs = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
        if (resetDialogs != null) {
            resetDialogs.setOnPreferenceClickListener(this::onResetDialogsClicked);
        }

        // GENERAL (app)
        Preference resync = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
        if (resync != null) {
            resync.setOnPreferenceClickListener(this::onResyncClicked);
        }

        // STORAGE (app)
        Preference offlineContent = findPreference(getString(R.string.preference_key_app_storage_offline_content));
        if (offlineContent != null) {
            // Both storage entries open the same offline-download screen factory; they differ only
            // in the content type passed, OOI here and MAP below.
            offlineContent.setOnPreferenceClickListener(this::onOfflineContentClicked);
        }

        // STORAGE (app)
        Preference offlineMaps = findPreference(getString(R.string.preference_key_app_storage_offline_maps));
        if (offlineMaps != null) {
            offlineMaps.setOnPreferenceClickListener(this::onOfflineMapsClicked);
        }

        // DEVELOPER (app)
        Preference developerMode = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
        if (developerMode != null) {
            DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
            // A null DeveloperSettings is treated the same as developer mode being off, so the
            // developer screen stays hidden.
            developerMode.setVisible(developerSettings != null && developerSettings.isDeveloperModeEnabled());
        }

        // DEVELOPER
        CheckBoxPreference writeLog = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_write_log));

        // The two developer checkboxes are mutually exclusive by layout: on split-screen layouts
        // only "suppress" is offered, otherwise only "force".
        boolean useSplitScreenLayout = getResources().getBoolean(R.bool.use_split_screen);

        CheckBoxPreference forceSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));
        if (forceSplitScreen != null && useSplitScreenLayout) {
            forceSplitScreen.setVisible(false);
        }

        CheckBoxPreference suppressSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));
        if (suppressSplitScreen != null && !useSplitScreenLayout) {
            suppressSplitScreen.setVisible(false);
        }

        ListPreference apiServer = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server));
        EditTextPreference apiServerOtherHostname = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));

        // DEVELOPER (OAX)
        if (apiServer != null && apiServerOtherHostname != null) {
            // The hostname field shows its raw text as summary until setupApiServerPreference
            // overwrites that summary based on the selected server.
            bindPreferenceSummary(apiServerOtherHostname);
            // Skipped unless both the server list and the hostname field are on this screen,
            // because each update in the setup touches both.
            setupApiServerPreference(apiServer, apiServerOtherHostname);
        }

        EditTextPreference helpMeChuck = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));
        if (helpMeChuck != null) {
            // The text field acts as a command prompt; see onChuckCommand for the recognised
            // inputs.
            bindChuckListener(helpMeChuck);
        }

        // DEVELOPER (custom map-view)
        ListPreference customMapViewFps = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));
        if (customMapViewFps != null) {
            // List summaries show the entry label matching the stored value, not the raw value.
            bindPreferenceSummary(customMapViewFps);
        }

        // DEVELOPER (custom map-view)
        ListPreference mapTheme = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_theme));
        if (mapTheme != null) {
            bindPreferenceSummary(mapTheme);
        }

        // PERMISSIONS (app)
        Preference permissions = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));
        if (permissions != null) {
            permissions.setOnPreferenceClickListener(this::onPermissionsClicked);
        }

        // ABOUT (info)
        Preference version = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));
        if (version != null) {
            version.setSummary(AppVersionInfo.getShortSummary());
            version.setOnPreferenceClickListener(this::onVersionClicked);
        }

        // ABOUT (info)
        Preference licences = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));
        if (licences != null) {
            licences.setOnPreferenceClickListener(this::onLicensesClicked);
        }
    }

    private boolean onSaveImagesChanged(Preference preference, Object newValue) {
        // The hint is refreshed after this listener returns true and the new value has been
        // stored; posting to the main looper defers it past that point.
        new Handler().post(this::updateSaveImagesHint);
        return true;
    }

    private boolean onMobileDataSyncChanged(Preference preference, Object newValue) {
        // The new value of a SwitchPreference arrives boxed as Boolean, so the cast is unboxed
        // directly.
        boolean use = (Boolean) newValue;
        RepositoryManager.instance(getContext()).set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, use);
        return true;
    }

    private boolean onResetDialogsClicked(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            final DialogSettings dialogSettings = new DialogSettings(getActivity().getApplicationContext());
            // Dialog suppression flags and show counters are cleared here, then the other
            // dialog-related settings stores are cleared below.
            dialogSettings.resetSuppressedDialogs();
            dialogSettings.resetCountForAllDialogs();

            new SettingsResetTask(getActivity().getApplicationContext()).reset();
            new BuddyBeaconSettings(getActivity().getApplicationContext()).resetDialogs();

            Toast.makeText(getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
        }

        // Returning false reports the click as unhandled, leaving the preference's default click
        // handling in place.
        return false;
    }

    private boolean onResyncClicked(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {

            AlertDialogFragment alertDialog = AlertDialogFragment.builder()
                .cancelable(true)
                .title(getString(R.string.reset))
                .message(getString(R.string.dialog_resync))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .build();
            // The dialog is only built here; showing it, and reacting to its buttons, is left to
            // the parent via showDialog with the tag "reset_sync".
            openScreenOrDialog(alertDialog, "reset_sync");
        }

        return false;
    }

    private boolean onOfflineContentClicked(Preference preference) {
        ModuleFragment offlineContentFragment = OfflineDownloadFragments.newInstance(requireContext(), OfflineContentType.OOI);
        openScreen(offlineContentFragment);

        return true;
    }

    private boolean onOfflineMapsClicked(Preference preference) {
        ModuleFragment offlineMapsFragment = OfflineDownloadFragments.newInstance(requireContext(), OfflineContentType.MAP);
        openScreen(offlineMapsFragment);

        return true;
    }

    private boolean onPermissionsClicked(Preference preference) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        if (getActivity() != null) {
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            // The "package:<app id>" URI makes the system settings open this app's details page,
            // from which permissions can be changed.
            requireContext().startActivity(intent);
        }

        return false;
    }

    private boolean onVersionClicked(Preference preference) {
        AlertDialogFragment dialogFragment = AlertDialogFragment.builder()
            .cancelable(true)
            .title(getString(R.string.version_info))
            .message(AppVersionInfo.getFullSummary(requireContext()))
            .positiveButton(getString(R.string.ok))
            .negativeButton(getString(R.string.action_copy_to_clipboard))
            .build();

        openScreenOrDialog(dialogFragment, "version_info_dialog_fragment");

        return true;
    }

    private boolean onLicensesClicked(Preference preference) {
        // The dialog is attached to the child fragment manager and tagged with the preference key.
        new LicensesDialogFragment.Builder(requireContext())
            .setNotices(R.raw.notices)
            .build()
            .show(getChildFragmentManager(), preference.getKey());
        return true;
    }

    /**
     * Returns null when there is no parent fragment; callers then do nothing, so clicks on
     * navigation entries are silently ignored in that case.
     */
    private BaseFragment.FragmentNavigator getFragmentListener() {
        SettingsCallbackFragment callbackFragment = (SettingsCallbackFragment) getCallbackFragment();
        if (callbackFragment != null) {
            return callbackFragment.getFragmentNavigator();
        }
        return null;
    }

    /**
     * Module screens are always opened through the parent's navigator with a null second argument,
     * never through this fragment's own manager.
     */
    private void openScreen(ModuleFragment screen) {
        BaseFragment.FragmentNavigator navigator = getFragmentListener();
        if (navigator != null) {
            navigator.navigateTo(screen, null);
        }
    }

    /**
     * Used for every alert dialog on this screen so the parent fragment owns and displays them
     * under the given tag.
     */
    private void openScreenOrDialog(final BaseDialogFragment dialogFragment, final String tag) {
        SettingsCallbackFragment callbackFragment = (SettingsCallbackFragment) getCallbackFragment();
        if (callbackFragment != null) {
            callbackFragment.showDialog(dialogFragment, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view must be built before getListView is used below.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Wraps the preference list in a frame so the loading indicator can be centred over it
        // without touching the XML layout.
        FrameLayout pseudoRootView = new FrameLayout(requireContext());
        pseudoRootView.addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingView = new LoadingStateView(getContext());
        FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loadingLayoutParams.gravity = Gravity.CENTER;
        pseudoRootView.addView(loadingView, loadingLayoutParams);

        // disable any animations
        if (getListView().getItemAnimator() != null) {
            // With all animator durations at zero, the visibility changes made in
            // updateAccountSection take effect at once instead of animating entry by entry.
            getListView().getItemAnimator().setAddDuration(0);
            getListView().getItemAnimator().setRemoveDuration(0);
            getListView().getItemAnimator().setMoveDuration(0);
            getListView().getItemAnimator().setChangeDuration(0);
        }

        return pseudoRootView;
    }

    /**
     * Does nothing before onCreateView has run. The list is made INVISIBLE rather than GONE, so it
     * keeps its size while the indicator shows BUSY.
     */
    public void setLoading(boolean loading) {
        if (rootView != null && loadingView != null) {
            if (loading) {
                rootView.setVisibility(View.INVISIBLE);
                loadingView.setState(LoadingStateView.LoadingState.BUSY);
            }
            else {
                rootView.setVisibility(View.VISIBLE);
                loadingView.setState(LoadingStateView.LoadingState.IDLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nested screens such as privacy or buddy beacon are not in this set, so they never
        // observe the profile and never show the loading state on open.
        Set<String> startupScreenKeys = getStartupScreenKeys();
        if (startupScreenKeys.contains(getPreferenceScreen().getKey()) && getLifecycleOwner() != null) {
            setLoading(true);

            // Observed with the view-scoped holder, which is CREATED by now; updates arrive
            // through onChanged once onStart has moved it to STARTED.
            viewModel.userProfile().observe(getLifecycleOwner(), this);
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        // Every parent cast in this class depends on this returning the parent fragment; with no
        // parent, it is null.
        return getParentFragment();
    }

    // Methods related to "Account" section

    @Override
    public void onChanged(User user) {
        // A null user (signed out) is passed through unchanged; updateAccountSection handles it as
        // the signed-out case.
        updateAccountSection(user);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        final Preference.OnPreferenceChangeListener listener = createSummaryChangeListener();
        preference.setOnPreferenceChangeListener(listener);

        // Trigger the listener immediately with the preference's current value.
        listener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @NonNull
    private static Preference.OnPreferenceChangeListener createSummaryChangeListener() {
        // Each call creates a new listener, but the listener holds no state, so sharing one across
        // preferences would behave the same.
        return (final Preference preference, final Object value) -> updateSummary(preference, value);
    }

    private static boolean updateSummary(final Preference preference, final Object value) {
        // The value is either the raw stored string or the boxed new value from a change event;
        // toString gives the form used for both paths.
        final String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            final ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue compares against the list's value strings, not its labels; for
            // example, a stored value missing from the values array gives -1.
            final int newIndex = listPreference.findIndexOfValue(stringValue);

            // An unmatched value, including the empty string used as the default in
            // bindPreferenceSummary, clears the summary rather than showing the raw value.
            preference.setSummary(newIndex >= 0 ? listPreference.getEntries()[newIndex] : null);
        }
        else {
            // For all other preferences, set the summary to the value's simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the preference store the new value after its summary has been
        // updated.
        return true;
    }

    private void updateSaveImagesHint() {
        Preference preference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage_hint));
        if (preference != null) {
            CharSequence hintText;
            // A null directory means there is no storage location to name, so the hint is blanked
            // instead of being formatted.
            File dir = ImageIntent.getStorageDirectory(getContext(), false);
            if (dir != null) {
                hintText = PlaceholderFormatter.from(requireContext(), R.string.settings_save_photo_android_hint)
                    .valueParam(dir.getPath())
                    .format();
            }
            else {
                hintText = "";
            }

            preference.setSummary(hintText);
        }
    }

    private void setupApiServerPreference(final ListPreference apiServerPreference, final EditTextPreference apiServerOtherHostnamePreference) {
        // Without a shared configuration the production server is assumed, both for the
        // current-server label and for the default entry's hostname summary.
        final Configuration configuration = OA.getSharedConfiguration();
        final ApiServer apiServer = configuration != null ? configuration.getApiServer() : ApiServer.production();

        // The default, production, approval, development and other values are resource strings
        // compared against the list's stored value, so they must match the list's entry values in
        // the XML exactly.
        final String DEFAULT = getString(R.string.preference_value_app_developer_api_server_default);

        final String production_server = getString(R.string.preference_value_app_developer_api_server_production);
        final String approval_server = getString(R.string.preference_value_app_developer_api_server_approval);
        final String development_server = getString(R.string.preference_value_app_developer_api_server_development);
        final String other_server = getString(R.string.preference_value_app_developer_api_server_other);

        // Label of the currently configured server, shown next to the default entry
        final String current_server;

        // The checks run in order and the first match wins; a server that is none of the three
        // named kinds is labelled as "other".
        if (apiServer.isProduction()) {
            current_server = production_server;
        }
        else if (apiServer.isApproval()) {
            current_server = approval_server;
        }
        else if (apiServer.isDevelopment()) {
            current_server = development_server;
        }
        else {
            current_server = other_server;
        }

        // Get the preferences
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Summary for the default entry is "<default value> (<current server label>)"; for
        // example, with a development configuration it reads the default value followed by the
        // development label in parentheses.
        if (apiServerPreference.getValue().equals(DEFAULT)) {
            apiServerOtherHostnamePreference.setEnabled(false);
            // For the default entry the hostname field shows the configured server's value, while
            // the approval and development entries below show their fixed servers' values.
            apiServerOtherHostnamePreference.setSummary(apiServer.getValue());
            apiServerPreference.setSummary((CharSequence) DEFAULT
                .concat(" (")
                .concat(current_server)
                .concat(")"));
        }
        else if (apiServerPreference.getValue().equals(approval_server)) {
            apiServerOtherHostnamePreference.setEnabled(false);
            apiServerOtherHostnamePreference.setSummary(ApiServer.approval().getValue());
            apiServerPreference.setSummary((CharSequence) apiServerPreference.getValue());
        }
        else if (apiServerPreference.getValue().equals(development_server)) {
            apiServerOtherHostnamePreference.setEnabled(false);
            apiServerOtherHostnamePreference.setSummary(ApiServer.development().getValue());
            apiServerPreference.setSummary((CharSequence) apiServerPreference.getValue());
        }
        else if (apiServerPreference.getValue().equals(other_server)) {
            // The hostname field is editable only when developer mode is on; with null
            // DeveloperSettings its enabled state is left as the XML set it.
            final DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
            if (developerSettings != null) {
                apiServerOtherHostnamePreference.setEnabled(developerSettings.isDeveloperModeEnabled());
            }

            // Reads the hostname straight from the default shared preferences under the field's
            // own key, so a never-entered hostname gives a null summary.
            apiServerOtherHostnamePreference.setSummary(preferences
                .getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null));
            apiServerPreference.setSummary((CharSequence) apiServerPreference.getValue());
        }
        else {
            apiServerOtherHostnamePreference.setEnabled(false);
            apiServerOtherHostnamePreference.setSummary(ApiServer.production().getValue());
            apiServerPreference.setSummary((CharSequence) apiServerPreference.getValue());
        }

        // Captures the server values resolved above, so the labels used when the choice changes
        // are the ones read when the screen was built.
        apiServerPreference.setOnPreferenceChangeListener((Preference preference, final Object newValue) -> {
            // the change is applied once it is known whether a user could be logged in automatically
            new OAX(getContext())
                .communityX()
                .user()
                .canAutoLogin()
                .async(canAutoLogin -> applyApiServerChange(apiServerPreference,
                    newValue,
                    DEFAULT,
                    apiServerOtherHostnamePreference,
                    apiServer,
                    current_server,
                    approval_server,
                    development_server,
                    other_server,
                    canAutoLogin));

            // Returning false stops the list from storing the choice now; applyApiServerChange
            // stores it later with setValue, once canAutoLogin has been answered, or not at all if
            // the change is refused.
            return false;
        });
    }

    /**
     * The default_entry parameter receives the current-server label from setupApiServerPreference
     * and is used only in the default entry's summary suffix.
     */
    private void applyApiServerChange(final ListPreference apiServerPreference,
                                      final Object newValue,
                                      final String DEFAULT,
                                      final EditTextPreference apiServerOtherHostnamePreference,
                                      final ApiServer apiServer,
                                      final String default_entry,
                                      final String approval_server,
                                      final String development_server,
                                      final String other_server,
                                      final Boolean canAutoLogin) {
        // The change is refused only when the dms flag is off and a user could be logged in
        // automatically; a null answer counts as "cannot auto-login", and the stored choice is
        // left as it was.
        if (!getResources().getBoolean(R.bool.dms__enabled) && canAutoLogin != null && canAutoLogin) {
            Toast.makeText(getContext(), "Error: you must logout from your user-account before changing the server", Toast.LENGTH_LONG).show();
        }
        else {
            // update current settings
            apiServerPreference.setValue(newValue.toString());

            // The same five-way branch as in setupApiServerPreference, applied to the new value;
            // it compares with equals on the boxed value, which is a String for a ListPreference.
            if (newValue.equals(DEFAULT)) {
                apiServerOtherHostnamePreference.setEnabled(false);
                apiServerOtherHostnamePreference.setSummary(apiServer.getValue());
                apiServerPreference.setSummary((CharSequence) newValue.toString()
                    .concat(" (")
                    .concat(default_entry)
                    .concat(")"));
            }
            else if (newValue.equals(approval_server)) {
                apiServerOtherHostnamePreference.setEnabled(false);
                apiServerOtherHostnamePreference.setSummary(ApiServer.approval().getValue());
                apiServerPreference.setSummary((CharSequence) newValue.toString());
            }
            else if (newValue.equals(development_server)) {
                apiServerOtherHostnamePreference.setEnabled(false);
                apiServerOtherHostnamePreference.setSummary(ApiServer.development().getValue());
                apiServerPreference.setSummary((CharSequence) newValue.toString());
            }
            else if (newValue.equals(other_server)) {
                // Unlike the initial setup, choosing "other" here enables the hostname field
                // regardless of developer mode.
                apiServerOtherHostnamePreference.setEnabled(true);
                apiServerOtherHostnamePreference.setSummary(apiServerOtherHostnamePreference.getText());
                apiServerPreference.setSummary((CharSequence) newValue.toString());
            }
            else {
                apiServerOtherHostnamePreference.setEnabled(false);
                apiServerOtherHostnamePreference.setSummary(ApiServer.production().getValue());
                apiServerPreference.setSummary((CharSequence) newValue.toString());
            }

            // inform developer that he might need to restart the app
            Toast.makeText(getContext(), "Api-Server changed: You should force-restart the application", Toast.LENGTH_LONG).show();

            // This branch is reached only when the dms flag is on, since otherwise an auto-login
            // user was already rejected above.
            if (canAutoLogin != null && canAutoLogin) {
                setLoading(true);

                // log out the current user through a headless fragment
                LogoutFragment logoutFragment = LogoutFragment.newInstance();
                // The tag "logout_fragment" must match the lookup in updateAccountSection, which
                // keeps the loading state on while that fragment is attached.
                getChildFragmentManager().beginTransaction().add(logoutFragment, "logout_fragment").commit();
            }
        }
    }

    private void bindChuckListener(final EditTextPreference helpMeChuckPreference) {
        helpMeChuckPreference.setOnPreferenceChangeListener((Preference preference, final Object newValue) -> onChuckCommand(preference, newValue));
    }

    /**
     * Only two exact strings trigger an action; any other input, or a non-String value, still
     * shows the toast and does nothing else.
     */
    private boolean onChuckCommand(Preference preference, Object newValue) {
        if (newValue instanceof String) {
            String chuckCommand = (String) newValue;
            //noinspection SwitchStatementWithTooFewBranches
            switch (chuckCommand) {
                // Deliberately raises a crash through the crash-reporting helper.
                case "#Chuck#Crash":
                    CrashlyticsAccess.produceCrash();
                    break;
                // Runs an auto-login asynchronously and copies the resulting session fields to the
                // clipboard in copySessionToClipboard.
                case "#Chuck#DumpSession":
                    new OAX(getContext())
                        .communityX()
                        .user()
                        .autoLogin()
                        .async(this::copySessionToClipboard);
                    break;
            }
        }

        Toast.makeText(getContext(), "Chuck Norris knows what happened", Toast.LENGTH_SHORT).show();
        // Returning false keeps the typed command from being stored as the preference value.
        return false;
    }

    /**
     * Three outcomes: a successful login with a session copies its fields as key=value lines; a
     * failed or null result copies a fixed "No valid session" text; success without a session
     * leaves the clipboard untouched.
     */
    private void copySessionToClipboard(LoginResult loginResult) {
        final ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip;

        // isSuccess is checked only after the null check, so a null result falls to the "No valid
        // session" branch.
        if (loginResult != null && loginResult.isSuccess()) {
            final Session session = loginResult.getSession();
            if (session != null) {
                clip = ClipData.newPlainText("Copied Text",
                    "token=" + session.getToken() +
                    "\nusername=" + session.getUsername() +
                    "\nuserId=" + session.getUserId() +
                    "\naccountId=" + session.getAccountId() +
                    "\nlastLogin=" + session.getLastLogin());
            }
            else {
                clip = null;
            }
        }
        else {
            clip = ClipData.newPlainText("Copied Text", "No valid session");
        }

        if (clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Called for every profile emission and may run repeatedly; each call resets visibility and
     * listeners for all account entries from scratch.
     */
    public void updateAccountSection(final User user) {
        // check if fragment is logging out
        Fragment logoutFragment = getChildFragmentManager().findFragmentByTag("logout_fragment");
        // While the headless logout fragment is attached, the screen stays busy, because the
        // emission it is waiting for is the reloaded profile.
        boolean isLoggingOut = logoutFragment != null;

        setLoading(isLoggingOut);

        final String KEY_ACCOUNT_SIGN_IN = getString(R.string.preference_key_account_sign_in);

        final PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        if (accountCategory != null) {
            // Signed out: the sign-in entry is the only visible account entry. Signed in: every
            // entry except sign-in is shown, and the membership entry is then narrowed by purchase
            // availability.
            if (user == null) {
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    final Preference clearPreference = accountCategory.getPreference(i);

                    // we have to hide all preferences except the "Sign in" button here.
                    // Otherwise they might be present although the user is not logged in
                    clearPreference.setVisible(clearPreference.getKey().equals(KEY_ACCOUNT_SIGN_IN));
                }

                // give the sign-in button its click action
                ButtonPreference button = (ButtonPreference) accountCategory.findPreference(getString(R.string.preference_key_account_sign_in));
                // The row itself is made non-selectable, so only the embedded button reacts,
                // through its button listener.
                button.setSelectable(false);
                button.setOnButtonClickListener(this::onSignInClicked);
            }
            else {
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    final Preference clearPreference = accountCategory.getPreference(i);

                    // if we are logged in we have to hide the sign-in preference
                    clearPreference.setVisible(!clearPreference.getKey().equals(KEY_ACCOUNT_SIGN_IN));
                }

                final Preference membership = accountCategory.findPreference(getString(R.string.preference_key_account_membership_screen));
                // Visible only when pro upgrades can be purchased, even though the loop above just
                // made it visible.
                membership.setVisible(PurchaseSettings.proAccountUpgradesAvailable(requireContext()));
                membership.setOnPreferenceClickListener(this::onMembershipClicked);

                // give the sign-out button its click action
                ButtonPreference button = (ButtonPreference) accountCategory.findPreference(getString(R.string.preference_key_account_sign_out));
                button.setSelectable(false);
                button.setOnButtonClickListener(this::onSignOutClicked);

                final Preference notifications = accountCategory.findPreference(getString(R.string.preference_key_account_notifications));
                notifications.setOnPreferenceClickListener(this::onNotificationsClicked);

                final Preference privacy = accountCategory.findPreference(getString(R.string.preference_key_app_privacy_screen));
                privacy.setOnPreferenceClickListener(this::onPrivacyClicked);

                final Preference buddyBeacon = accountCategory.findPreference(getString(R.string.preference_key_app_buddybeacon_screen));
                buddyBeacon.setOnPreferenceClickListener(this::onBuddyBeaconClicked);

                final Preference changePassword = accountCategory.findPreference(getString(R.string.preference_key_account_change_password));
                changePassword.setOnPreferenceClickListener(this::onChangePasswordClicked);
            }
        }
    }

    /**
     * Sign-in goes to the pro landing screen with the source label "community", through the parent
     * fragment.
     */
    private void onSignInClicked(View view) {
        SettingsCallbackFragment callbackFragment = (SettingsCallbackFragment) getCallbackFragment();
        if (callbackFragment != null) {
            AppNavigationUtils.showProLandingScreen(callbackFragment, false, "community");
        }
    }

    private boolean onMembershipClicked(Preference preference) {
        ModuleFragment fragment = SettingsScreenFactory.newInstance();
        openScreen(fragment);
        // Returns false after navigating, unlike the other navigation handlers, which return true.
        return false;
    }

    private void onSignOutClicked(View view) {
        AlertDialogFragment dialogFragment = AlertDialogFragment
            .builder()
            .message(getResources().getString(R.string.alert_signout))
            .positiveButton(getString(R.string.yes))
            .negativeButton(getString(R.string.no))
            .build();

        // As with the reset dialog, the confirmation buttons are handled by the parent through the
        // tag "logout_dialog", not in this class.
        openScreenOrDialog(dialogFragment, "logout_dialog");
    }

    private boolean onNotificationsClicked(Preference preference) {
        EditUserNotificationsModuleFragment fragment = EditUserNotificationsModuleFragment.newInstance();
        openScreen(fragment);
        return true;
    }

    private boolean onPrivacyClicked(Preference preference) {
        EditUserPrivacySettingsModule fragment = EditUserPrivacySettingsModule.newInstance();
        openScreen(fragment);
        return true;
    }

    private boolean onBuddyBeaconClicked(Preference preference) {
        EditBuddyBeaconPrivacyModuleFragment fragment = EditBuddyBeaconPrivacyModuleFragment.newInstance();
        openScreen(fragment);
        return true;
    }

    /** The portal's password page sends the link that opens the change-password page (ResetPasswordModuleFragment). */
    private boolean onChangePasswordClicked(Preference preference) {
        openScreen(LostPasswordModuleFragment.newInstance(new OAX(requireContext()), preference.getTitle().toString()));
        return true;
    }

    @Override
    public void onLogoutResult(LogoutFragment fragment, LogoutResult result) {
        // Loading is set again right after the logout fragment is removed, so the
        // screen stays busy until the reloaded profile arrives in onChanged.
        getChildFragmentManager().beginTransaction().remove(fragment).commit();
        setLoading(true);
        // The reloaded profile arrives in onChanged; a null user there means the logout went
        // through and only the sign-in entry is shown.
        viewModel.reloadUserProfile();
    }

    /**
     * A new set is built on every call from the string resources, so the keys always match the
     * current configuration's resources.
     */
    @NonNull
    private Set<String> getStartupScreenKeys() {
        Set<String> screenKeys = new HashSet<>();
        screenKeys.add(getString(R.string.preference_key_root_screen));
        screenKeys.add(getString(R.string.preference_key_account_membership_screen));
        screenKeys.add(getString(R.string.preference_key_account_change_password));
        screenKeys.add(getString(R.string.preference_key_account_notifications));
        return screenKeys;
    }

    /**
     * Returns whichever holder is current, so a caller that keeps this owner across onDestroyView
     * keeps the old, destroyed lifecycle.
     */
    @NonNull
    public LifecycleOwner getLifecycleOwner() {
        return lifecycleHolder;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Driven from onViewCreated, not onCreate, so the holder's lifetime matches the view and
        // not the fragment.
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        // Pause and stop are dispatched before the superclass call, the mirror of start and
        // resume, so observers see the view stop before the fragment does.
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Marking the old holder DESTROYED lets LiveData drop its observers; a new holder is
        // created so a later view starts from a fresh lifecycle.
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        lifecycleHolder = new LifecycleHolder();
        super.onDestroyView();
    }

}
