package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.Configuration
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * One OkHttp client per cache directory and header set, sharing one connection pool; each has the
 * HTTP cache of its directory, the [DefaultHeaderInterceptor] and the [CachingInterceptor].
 */
object HttpClientHelper {

    private const val CACHE_SIZE = 20L * 1024 * 1024

    private val baseClient: OkHttpClient by lazy { OkHttpClient() }
    private val caches = mutableMapOf<String, Cache>()
    private val clients = mutableMapOf<List<String?>, OkHttpClient>()

    @JvmStatic
    @Synchronized
    fun getHttpClient(configuration: Configuration, cacheDir: File): OkHttpClient =
        clients.getOrPut(listOf(cacheDir.absolutePath, configuration.userAgent, configuration.credentials)) {
            baseClient.newBuilder()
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
