/*
 * Builds and reuses OkHttp clients, one for each combination of cache directory, user agent,
 * credentials and timeouts. All of them come from one lazily created base client, so they share
 * its connection pool. Caches are kept one per directory path. Both maps are guarded by the
 * object's lock through the synchronized methods.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.Configuration
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * One OkHttp client per cache directory and header set, sharing one connection pool; each has the
 * HTTP cache of its directory, the [DefaultHeaderInterceptor] and the [CachingInterceptor].
 */
object HttpClientHelper {

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes per cache directory.
     */
    private const val CACHE_SIZE = 20L * 1024 * 1024

    private val baseClient: OkHttpClient by lazy { OkHttpClient() }
    /**
     * One Cache per absolute path, because OkHttp does not allow two caches to use one directory
     * at the same time.
     */
    private val caches = mutableMapOf<String, Cache>()
    private val clients = mutableMapOf<List<String?>, OkHttpClient>()

    @JvmStatic
    @Synchronized
    fun getHttpClient(configuration: Configuration, cacheDir: File): OkHttpClient =
        clients.getOrPut(listOf(cacheDir.absolutePath, configuration.userAgent, configuration.credentials,
            "${configuration.connectTimeout}/${configuration.readTimeout}/${configuration.writeTimeout}")) {
            baseClient.newBuilder()
                .apply {
                    // Timeouts are in milliseconds; a null value keeps the OkHttp default.
                    configuration.connectTimeout?.let { connectTimeout(it, TimeUnit.MILLISECONDS) }
                    configuration.readTimeout?.let { readTimeout(it, TimeUnit.MILLISECONDS) }
                    configuration.writeTimeout?.let { writeTimeout(it, TimeUnit.MILLISECONDS) }
                }
                .cache(cache(cacheDir))
                .addInterceptor(DefaultHeaderInterceptor(configuration.userAgent, configuration.credentials))
                .addInterceptor(CachingInterceptor())
                .build()
        }

    /** Drops every response cached in [cacheDir]. */
    @JvmStatic
    @Synchronized
    fun clearCache(cacheDir: File) {
        cache(cacheDir).evictAll()
    }

    private fun cache(cacheDir: File): Cache = caches.getOrPut(cacheDir.absolutePath) { Cache(cacheDir, CACHE_SIZE) }
}
