/*
 * Tracks the app's version code across launches and remembers a default API server, both in one
 * private preferences file. The versionEvent getter compares the stored code with the built-in one
 * and sorts the start into install, update or unchanged. onAppStart gets that event and then
 * stores the current code, so it should run once per start. The two server methods convert between
 * ApiServer and string resource values. The companion builds human-readable version summaries.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Build
import com.zendelix.mountnpass.R
import com.zendelix.sdk.Configuration.ApiServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppVersionInfo(context: Context) {

    /**
     * The version key and the server key both live in this one private file.
     */
    private val mSharedPreferences = context.getSharedPreferences(
        "version_info_preferences",
        Context.MODE_PRIVATE
    )

    val versionEvent: VersionEvent
        get() {
            // -1 means no code was ever stored, and that is how a fresh install is recognised.
            val previousVersionCode = mSharedPreferences.getInt(PREFS_KEY_APP_VERSION_CODE, -1)
            val currentVersionCode = 2022350

            // Example: stored 2022349 gives VersionUpdate(2022349, 2022350). Stored 2022350, or
            // any higher code, gives VersionUnchanged, so a downgrade is not reported.
            return when {
                previousVersionCode == -1 -> {
                    VersionInstall(currentVersionCode)
                }
                previousVersionCode < currentVersionCode -> {
                    VersionUpdate(previousVersionCode, currentVersionCode)
                }
                else -> {
                    VersionUnchanged
                }
            }
        }

    /**
     * The event is computed before the write. After the write, reading versionEvent again returns
     * VersionUnchanged, so callers should keep the returned event rather than read the property a
     * second time.
     */
    fun onAppStart(): VersionEvent {
        val event = versionEvent
        when (event) {
            is VersionInstall ->
                mSharedPreferences.edit().putInt(PREFS_KEY_APP_VERSION_CODE, event.versionCode).apply()
            is VersionUpdate ->
                mSharedPreferences.edit().putInt(PREFS_KEY_APP_VERSION_CODE, event.versionCode).apply()
            VersionUnchanged -> {
                // No-op
            } // Don't store same version
        }
        return event
    }

    /**
     * Returns null when nothing was stored, or when the stored string matches none of the three
     * resource values.
     */
    fun getVersionDefaultApiServer(context: Context): ApiServer? {
        var result: ApiServer? = null

        val storedValue = mSharedPreferences.getString(PREFS_KEY_VERSION_DEFAULT_API_SERVER, null)
        if (storedValue != null) {
            // The comparison values come from the same string resources that
            // storeVersionDefaultApiServer writes, so a stored value only round-trips while those
            // resources stay the same.
            val productionValue = context.getString(R.string.preference_value_app_developer_api_server_production)
            val approvalValue = context.getString(R.string.preference_value_app_developer_api_server_approval)
            val developmentValue = context.getString(R.string.preference_value_app_developer_api_server_development)
            result = when (storedValue) {
                productionValue -> ApiServer.production()
                approvalValue -> ApiServer.approval()
                developmentValue -> ApiServer.development()
                else -> null
            }
        }

        return result
    }

    /**
     * When value is none of the three kinds, storedValue is null. Passing null to putString
     * removes the key, so a later getVersionDefaultApiServer returns null.
     */
    fun storeVersionDefaultApiServer(context: Context, value: ApiServer) {
        val storedValue = when {
            value.isProduction -> {
                context.getString(R.string.preference_value_app_developer_api_server_production)
            }
            value.isApproval -> {
                context.getString(R.string.preference_value_app_developer_api_server_approval)
            }
            value.isDevelopment -> {
                context.getString(R.string.preference_value_app_developer_api_server_development)
            }
            else -> null
        }

        mSharedPreferences.edit().putString(PREFS_KEY_VERSION_DEFAULT_API_SERVER, storedValue).apply()
    }

    companion object {

        private const val PREFS_KEY_APP_VERSION_CODE = "app_version_code"
        private const val PREFS_KEY_VERSION_DEFAULT_API_SERVER = "version_default_api_server"

        /**
         * The code in parentheses equals currentVersionCode in versionEvent, so both must be kept
         * in step.
         */
        @JvmStatic
        val shortSummary: String = "3.3.22 (2022350)"

        /**
         * Formatted once, when the companion is initialised, using the device locale at that
         * moment; the pattern is day.month.year with 24-hour time.
         */
        private val buildDate = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            .format(Date(1604566209252L))

        /**
         * Each line ends with a newline. In order: display and internal app names, the package,
         * the short summary, the build date, three fixed build-description lines, a blank line,
         * the device model and device, and the Android release with its API level.
         */
        @JvmStatic
        fun getFullSummary(context: Context): String = StringBuilder()
            .append("${context.getString(R.string.app__display_name)} (${context.getString(R.string.app__name)})\n")
            .append("com.zendelix.mountnpass\n")
            .append("$shortSummary\n")
            .append("$buildDate\n")
            .append("master (0dba39f42)\n")
            .append("fastlane_deploy_internal\n")
            .append("release (firebaseNoFacebookNoAppsflyerAdmobIap)\n")
            .append("\n")
            .append("${Build.MODEL} (${Build.DEVICE})\n")
            .append("Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})\n")
            .toString()
    }
}
