package com.zendelix.sdk

import android.content.Context
import java.io.File

/**
 * A small wrapper around [OABase] that creates the [DataStore] from the given [Context] by
 * using the SharedPreferences mechanism of android.
 *
 * @param context A context reference for grabbing the application context, data store, cache directory etc.
 * @param configuration The global SDK configuration. Defaults to the metadata from the AndroidManifest.xml.
 *
 * @see Configuration
 */
public open class OA @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context)
        ?: throw IllegalArgumentException("Configuration must not be null"),
) : OABase(
    configuration = configuration,
    dataStore = configuration.dataStore ?: SharedPreferencesDataStore(
        context.getSharedPreferences(
            OABase.DATA_STORE_NAME, Context.MODE_PRIVATE
        )
    ),
    httpCacheLocation = File(context.cacheDir, OABase.HTTP_CACHE_DIR_NAME)
) {
    /**
     * The getter and setter of sharedConfiguration are synchronized, so threads reading and
     * writing it share one lock.
     */
    public companion object {

        /**
         * The globally shared OA SDK configuration.
         */
        @get:Synchronized
        @set:Synchronized
        @JvmStatic
        public var sharedConfiguration: Configuration? = null
    }

    /**
     * Keeps the application context rather than the given one, so holding it does not keep an
     * Activity alive.
     */
    public val context: Context = context.applicationContext
}
