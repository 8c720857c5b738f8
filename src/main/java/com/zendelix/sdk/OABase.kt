package com.zendelix.sdk

import com.zendelix.sdk.api.contents.ContentsApi
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * The SDK's entry point without Android dependencies: its configuration, data store, HTTP cache
 * location and the coroutine scope all its requests run in.
 */
public open class OABase(
    public val configuration: Configuration,
    public val dataStore: DataStore,
    httpCacheLocation: File,
) : CoroutineScope {

    /** The directory of the HTTP cache. */
    public val cacheDir: File = httpCacheLocation

    /** The parent of every request job of this instance; [cancel] stops them all. */
    public val job: CompletableJob = SupervisorJob()

    /** Requests and blocks run here. */
    public val workDispatcher: CoroutineDispatcher = Dispatchers.IO

    /** Async results are delivered here. */
    public val responseDispatcher: CoroutineDispatcher = Dispatchers.Main

    override val coroutineContext: CoroutineContext
        get() = job + workDispatcher

    /** Objects by id, as snippets or in full, and what relates to them. */
    public fun contents(): ContentsModule = ContentsApi(this, configuration)

    /** Cancels every request made so far by this instance; later requests of it run. */
    public fun cancel() {
        job.cancelChildren()
    }

    public companion object {
        public const val DATA_STORE_NAME: String = "com.zendelix.sdk.datastore"
        public const val HTTP_CACHE_DIR_NAME: String = "com.zendelix.sdk.httpcache"

        /** Prints the caching decisions of [com.zendelix.sdk.api.coroutine.CachingInterceptor]. */
        @JvmField
        public var LOG_HTTP_CACHING: Boolean = false
    }
}
