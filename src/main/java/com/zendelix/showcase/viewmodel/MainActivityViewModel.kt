/*
 * Handles session housekeeping for the main screen: it decides when to log the user out, resyncs
 * after a device language change, and exposes logout progress as LiveData. verifyUserIsLoggedIn
 * runs auto-login once per instance. A failed login leads to logout; otherwise a language mismatch
 * runs a resync block and then records the current language. logout raises the progress flag, runs
 * the SDK logout, then resets the repository, recent searches and offline mode before lowering the
 * flag. When the offline resource flag is set, init starts and observes the shared offline maps
 * LiveData, and onCleared undoes that.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.UtilModule
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.mapdata.OfflineMapsData
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.offline.OfflineSettings
import com.zendelix.showcase.search.RecentSearchSettings
import com.zendelix.showcase.settings.VersionEvent
import com.zendelix.showcase.settings.VersionUpdate

class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * SDK entry point used for login, logout and background blocks; onCleared cancels its pending
     * requests.
     */
    private val oa: OAX = OAX(application)

    /**
     * The same instance is passed to observeForever in init and to removeObserver in onCleared, so
     * the observer can be detached.
     */
    private val offlineMapsObserver = OfflineMapsObserver()

    private val logoutProgressLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Set before auto-login starts and never reset, so auto-login runs at most once per view model
     * instance.
     */
    private var userIsLoggedInVerified: Boolean = false

    init {
        // Observers of logoutLiveData see false until a logout begins.
        logoutProgressLiveData.value = false

        // onCleared checks the same resource flag, so start and stop stay paired.
        if (application.resources.getBoolean(R.bool.offline__enabled)) {
            val offlineMapsLiveData = OfflineMapsLiveData.getInstance(application)
            offlineMapsLiveData.start()
            offlineMapsLiveData.observeForever(offlineMapsObserver)
        }
    }

    /**
     * Only an upgrade that crosses the threshold counts: from 849126 to 849127 gives true, while
     * 849127 to 849200 or 849000 to 849100 give false. Any event that is not a VersionUpdate gives
     * false.
     */
    private fun needsLogout(versionEvent: VersionEvent): Boolean = when (versionEvent) {
        is VersionUpdate -> versionEvent.fromVersionCode() <= REQUIRING_LOGOUT_VERSION_CODE && versionEvent.toVersionCode() > REQUIRING_LOGOUT_VERSION_CODE
        else -> false
    }

    /**
     * A null result, or a type other than these four, keeps the session.
     */
    private fun needsLogout(loginResult: LoginResult?): Boolean = loginResult != null && (
        loginResult.type === LoginResult.Type.FAIL
            || loginResult.type === LoginResult.Type.WRONG_USERNAME
            || loginResult.type === LoginResult.Type.WRONG_PASSWORD
            || loginResult.type === LoginResult.Type.INVALID_TOKEN
        )

    private fun needsResync(): Boolean {
        val deviceLanguageSettings = DeviceLanguageSettings(getApplication<Application>())

        // On first run no language is stored, so the getter returns the current language and no
        // resync happens.
        return deviceLanguageSettings.storedLanguage != deviceLanguageSettings.currentLanguage
    }

    fun verifyVersion(versionEvent: VersionEvent) {
        if (needsLogout(versionEvent)) {
            logout()
        }
    }

    fun verifyUserIsLoggedIn() {
        if (!userIsLoggedInVerified) {
            userIsLoggedInVerified = true

            oa.communityX().user().autoLogin()
                .async(object : ResultListener<LoginResult?> {
                    override fun onResult(result: LoginResult?) {
                        // Logout takes priority, so no resync runs when the login result forces a
                        // logout.
                        if (needsLogout(result)) {
                            logout()
                        } else if (needsResync()) {
                            oa.util().block(Runnable {
                                SettingsViewModel.triggerResync(getApplication<Application>())
                            }).async(object : ResultListener<Void?> {
                                override fun onResult(t: Void?) {
                                    val deviceLanguageSettings = DeviceLanguageSettings(getApplication<Application>())
                                    deviceLanguageSettings.storedLanguage = deviceLanguageSettings.currentLanguage
                                }
                            })
                        }
                    }
                })
        }
    }

    fun logoutLiveData(): LiveData<Boolean> = logoutProgressLiveData

    fun logout(listener: ResultListener<LogoutResult?>? = null) {
        // LiveData.value must be set on the main thread, so logout must be called from it.
        logoutProgressLiveData.value = true

        // after runs the SDK logout first, then passes its result into the cleanup block.
        oa.util()
            .after(
                oa.communityX().user().logout(),
                UtilModule.Block<LogoutResult?, LogoutResult?> { input: LogoutResult? ->
                    RepositoryManager.instance(getApplication<Application>()).safeReset()

                    // This cleanup runs for any logout result, including null.
                    RecentSearchSettings.from(getApplication<Application>()).clear()

                    OfflineSettings(getApplication<Application>())
                        .offlineModeEnabled = false

                    // The logout result passes through unchanged, so the listener receives it.
                    input
                }
            )
            .async(object : ResultListener<LogoutResult?> {
                override fun onResult(result: LogoutResult?) {
                    logoutProgressLiveData.value = false
                    // Called only after the progress flag has been cleared.
                    listener?.onResult(result)
                }
            })
    }

    override fun onCleared() {
        super.onCleared()

        // Cancel any running requests
        oa.cancel()

        // The same flag check as in init, so the observer is removed and the LiveData stopped only
        // if init started them.
        val application = getApplication<Application>()
        if (application.resources.getBoolean(R.bool.offline__enabled)) {
            val offlineMapsLiveData = OfflineMapsLiveData.getInstance(application)
            offlineMapsLiveData.removeObserver(offlineMapsObserver)
            offlineMapsLiveData.stop()
        }
    }

    /**
     * Keeps, in a private preferences file, the language recorded after the last resync.
     */
    private class DeviceLanguageSettings(context: Context) {

        private val preferences: SharedPreferences = context.getSharedPreferences(DEVICE_LANGUAGE_SETTINGS_NAME, Context.MODE_PRIVATE)

        val currentLanguage: String = context.getString(R.string.app__system_language_code)

        /**
         * The getter falls back to currentLanguage when nothing is stored.
         */
        var storedLanguage: String
            get() = preferences.getString(
                KEY_DEVICE_LANGUAGE,
                currentLanguage
            ) ?: currentLanguage
            set(newLanguage) {
                // apply persists the value asynchronously.
                preferences.edit().putString(KEY_DEVICE_LANGUAGE, newLanguage).apply()
            }

        companion object {
            private const val DEVICE_LANGUAGE_SETTINGS_NAME = "device_language_settings"
            private const val KEY_DEVICE_LANGUAGE = "device_language"
        }
    }

    private class OfflineMapsObserver : Observer<OfflineMapsData?> {

        override fun onChanged(offlineMapsData: OfflineMapsData?) {
            // Nothing to handle; observing keeps the offline maps data active
        }
    }

    companion object {

        /**
         * Upgrading from this version code or below to a newer one requires a logout.
         */
        const val REQUIRING_LOGOUT_VERSION_CODE: Int = 849126
    }
}
