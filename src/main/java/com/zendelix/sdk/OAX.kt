package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.util.UtilApi

/**
 * The SDK with all its modules. Creating one is cheap; instances share the data stores and the
 * HTTP cache. A [Configuration] whose request delegate is an [OARequestDelegate] is handed this
 * instance.
 */
public open class OAX @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context)
        ?: throw IllegalArgumentException("Configuration must not be null"),
) : OA(context, configuration) {

    /** Holds secrets (the user's token and password), encrypted. */
    public val encryptedDataStore: DataStore? = EncryptedDataStore(context.applicationContext)

    init {
        (configuration.requestDelegate as? OARequestDelegate)?.setOA(this)
    }

    /** Drops every cached HTTP response. */
    public fun clearCache() {
        HttpClientHelper.clearCache(cacheDir)
    }

    public fun util(): UtilModule = UtilApi(this, configuration)
}
