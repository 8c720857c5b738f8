/*
 * Builds a Configuration from the app manifest's <meta-data> entries and caches it in
 * OA.sharedConfiguration. Once cached, later calls return that object without reading the manifest
 * again. readOAMetaData collects six values into a positional array, and getConfiguration maps
 * them onto a Configuration builder. The result is null when the package info or metadata bundle
 * is missing, or when projectId or apiKey is absent.
 */
package com.zendelix.sdk

import android.content.Context
import android.content.pm.PackageManager
import okhttp3.Credentials
import kotlin.jvm.JvmStatic

object ManifestReader {

    //########################
    // OA Constants
    //########################

    private const val KEY_OA_PROJECT_ID = "com.zendelix.sdk.projectId"
    private const val KEY_OA_API_KEY = "com.zendelix.sdk.apiKey"
    private const val KEY_OA_API_SERVER = "com.zendelix.sdk.apiServer"
    private const val KEY_OA_SERVICE_HOST = "com.zendelix.sdk.serviceHost"
    private const val VALUE_OA_API_SERVER_PRODUCTION = "production"
    private const val VALUE_OA_API_SERVER_APPROVAL = "approval"
    private const val VALUE_OA_API_SERVER_DEVELOPMENT = "development"

    private const val KEY_OA_API_USERNAME = "com.zendelix.sdk.username"
    private const val KEY_OA_API_PASSWORD = "com.zendelix.sdk.password"

    /**
     * Reads keys from the applications manifest (additional <meta-data> elements)
     * and creates a configuration object from it if successful
     * @param context The application context
     * @return A configuration instance or null if the basic information could
     *  not be found
     */
    @OAntennaSdkInternalUseOnly
    @OAntennaSdkTestUseOnly
    @JvmStatic
    fun getConfiguration(context: Context): Configuration? {
        // The cached configuration wins, even if the manifest values differ from it.
        OA.sharedConfiguration?.let {
            return it
        }

        // Array order is projectId, apiKey, apiServer, username, password, serviceHost. Only the
        // first two are guaranteed non-null.
        readOAMetaData(context)?.let {
            val builder = Configuration.builder()
                .projectId(it[0])
                .apiKey(it[1])
                .serviceHost(it[5])

            // Server and authentication are set only when apiServer is present. Without it, a
            // username and password in the manifest are not used.
            it[2]?.let { apiServerName ->
                val server = when {
                    apiServerName.equals(VALUE_OA_API_SERVER_PRODUCTION, ignoreCase = true) ->
                        Configuration.ApiServer.production()
                    apiServerName.equals(VALUE_OA_API_SERVER_APPROVAL, ignoreCase = true) ->
                        Configuration.ApiServer.approval()
                    apiServerName.equals(VALUE_OA_API_SERVER_DEVELOPMENT, ignoreCase = true) ->
                        Configuration.ApiServer.development()
                    else ->
                        Configuration.ApiServer.other(apiServerName)
                }

                // Both username and password are needed. If either is missing, authentication is
                // null. Credentials.basic builds an HTTP Basic header value from the two.
                val authentication = if (it[3] != null && it[4] != null) Credentials.basic(it[3]!!, it[4]!!) else null
                builder.apiServer(server, authentication)
            }

            // The configuration is stored in the shared field before it is returned, so the next
            // call takes the early return above.
            return builder.build().apply {
                OA.sharedConfiguration = this
            }
        }

        return null
    }

    private fun readOAMetaData(context: Context): Array<String?>? {
        val applicationInfo = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }

        var projectId: String? = null
        var apiKey: String? = null
        var apiServer: String? = null
        var apiServerUsername: String? = null
        var apiServerPassword: String? = null
        var serviceHost: String? = null

        // An app with no <meta-data> bundle yields null, just like a missing projectId or apiKey.
        val bundle = applicationInfo.metaData ?: return null
        for (key in bundle.keySet()) {
            if (key == null) {
                continue
            }
            // Keys not listed here are ignored, and the last value read for a key is the one kept.
            when (key) {
                KEY_OA_PROJECT_ID -> projectId = bundle.getString(key)
                KEY_OA_API_KEY -> apiKey = bundle.getString(KEY_OA_API_KEY)
                KEY_OA_API_SERVER -> apiServer = bundle.getString(KEY_OA_API_SERVER, null)
                KEY_OA_API_USERNAME -> apiServerUsername = bundle.getString(KEY_OA_API_USERNAME, null)
                KEY_OA_API_PASSWORD -> apiServerPassword = bundle.getString(KEY_OA_API_PASSWORD, null)
                KEY_OA_SERVICE_HOST -> serviceHost = bundle.getString(key)
            }
        }

        return if (projectId == null || apiKey == null) {
            null
        } else {
            // The order here must match the indices 0 to 5 read in getConfiguration.
            arrayOf(projectId, apiKey, apiServer, apiServerUsername, apiServerPassword, serviceHost)
        }
    }

}
