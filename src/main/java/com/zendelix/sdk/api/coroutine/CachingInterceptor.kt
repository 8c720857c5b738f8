/*
 * Applies per-request caching rules inside an OkHttp chain. The interceptor reads a CachingOptions
 * tag from the request and rewrites its Cache-Control according to the chosen policy. It then
 * checks the result for staleness using the Warning header and the time since the response was
 * received. A stale cached answer either raises an IOException or is returned while a copy of the
 * request's RequestOperation, switched to UPDATE, refreshes the cache on a GlobalScope coroutine.
 * Update callbacks are posted to the main dispatcher, so intercept returns without waiting for
 * them. A companion helper evicts one URL's entry from a client's cache.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.OABase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class CachingInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // The operation
        val operation = request.tag() as RequestOperation<*>?

        // The cachingOptions
        val cachingOptions = if (request.cacheControl.noCache) {
            null
        } else {
            request.tag(
                CachingOptions::class.java
            )
        }

        return if (cachingOptions != null) {
            when (cachingOptions.policy) {
                // FORCE_CACHE never touches the network; when nothing usable is cached, OkHttp
                // answers with an unsuccessful 504 instead.
                CachingOptions.Policy.USE_CACHED_VALUE ->                     // Cache only
                    chain.proceed(
                        request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )

                CachingOptions.Policy.UPDATE -> {
                    // Update using "maxStale"-request header
                    if (OABase.LOG_HTTP_CACHING) {
                        println("Found cachingOption with UPDATE policy for request with url " + request.url.toString())
                    }
                    // A maxStale of -1 means no limit was set. Otherwise max-stale lets OkHttp
                    // accept a cached copy up to that many seconds past expiry instead of going to
                    // the network.
                    if (cachingOptions.maxStale != -1) {
                        if (OABase.LOG_HTTP_CACHING) {
                            println("cachingOption has maxStale for request with url " + request.url.toString())
                        }
                        val cacheControl = CacheControl.Builder()
                            .maxStale(cachingOptions.maxStale, TimeUnit.SECONDS)
                            .build()
                        request = request.newBuilder()
                            .cacheControl(cacheControl)
                            .build()
                    } else {
                        if (OABase.LOG_HTTP_CACHING) {
                            println("cachingOption has no maxStale for request with url " + request.url.toString())
                        }
                    }
                    val response = chain.proceed(request)

                    // If the response is stale and stale data is not allowed, throw an exception
                    if (!cachingOptions.allowStaleDataBeforeFailing && isStaleResponse(response) && getAgeInSeconds(
                            response
                        ) > cachingOptions.maxStale
                    ) {
                        // Age is whole seconds since receipt, compared against maxStale. With
                        // maxStale 60, a copy received 90 seconds ago fails and one received 30
                        // seconds ago passes; with maxStale -1, any stale response fails. The body
                        // is closed before throwing so its stream is released.
                        response.close()
                        throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                    }
                    // Only responses that involved the network report a result: a 304 on the
                    // network response means the server confirmed the cached copy, and any other
                    // successful reply counts as new data.
                    if (cachingOptions.updateCallback != null && response.isSuccessful
                        && response.networkResponse != null
                    ) {
                        notifyUpdateCallback(
                            cachingOptions.updateCallback,
                            if (response.networkResponse!!.code == 304) CachingOptions.UpdateResult.NOT_MODIFIED else CachingOptions.UpdateResult.UPDATED,
                            request
                        )
                    }
                    response
                }

                // FORCE_NETWORK skips reading from the cache, so the server is always asked.
                CachingOptions.Policy.DONT_CACHE ->                     // Update using network request
                    chain.proceed(
                        request.newBuilder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()
                    )

                CachingOptions.Policy.UPDATE_BACKGROUND -> {
                    // Update in background (get the value from the cache first)
                    if (OABase.LOG_HTTP_CACHING) {
                        println("Found cachingOption with UPDATE_BACKGROUND policy for request with url " + request.url.toString())
                    }
                    // The first attempt is cache-only, so a cached copy is handed back immediately
                    // whenever one exists.
                    var response = chain.proceed(
                        request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )
                    if (!response.isSuccessful) {
                        // Nothing cached, update from network and then invoke the updateCallback
                        if (OABase.LOG_HTTP_CACHING) {
                            println("No cached response found for request with url " + request.url.toString())
                        }
                        // The cache-only reply was unsuccessful, meaning nothing could be served,
                        // so the original request runs normally and the caller waits for the
                        // network.
                        response = chain.proceed(request)
                        if (response.isSuccessful && cachingOptions.updateCallback != null) {
                            notifyUpdateCallback(
                                cachingOptions.updateCallback,
                                CachingOptions.UpdateResult.UPDATED,
                                request
                            )
                        }
                    } else if (isStaleResponse(response)
                        && getAgeInSeconds(response) > cachingOptions.maxStale
                    ) {
                        // The response from the cache is stale
                        // If configured, throw an exception, otherwise the stale data will be returned
                        if (!cachingOptions.allowStaleDataBeforeFailing) {
                            response.close()
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }

                        // Trigger a silent background update with policy UPDATE
                        if (OABase.LOG_HTTP_CACHING) {
                            println("Cached response is stale -> requires background update for request with url " + request.url.toString())
                        }
                        // The stale copy is still returned right away; the refresh runs afterwards
                        // and only changes what later requests find in the cache.
                        makeSilentUpdateRequest(operation!!)
                    } else if (OABase.LOG_HTTP_CACHING) {
                        println("Cached response is not stale -> no background update needed for request with url " + request.url.toString())
                    }

                    // Return the response from the cache
                    response
                }

                else -> chain.proceed(request)
            }
        } else {
            chain.proceed(request)
        }
    }

    /**
     * The copy uses UPDATE and maxStale -1, so the silent request never re-enters the
     * UPDATE_BACKGROUND branch and cannot trigger another background update. Its body is read to
     * the end, so the new response lands in the cache even for a parser that only keeps the stream.
     */
    private fun <T> makeSilentUpdateRequest(operation: RequestOperation<T>) {

        // Copy the operation with policy UPDATE and without maxStale
        val operationForSilentUpdates = RequestOperation(
            operation.httpClient, operation.requestDelegate,
            operation.request,
            operation.cachingOptions.newBuilder().maxStale(-1)
                .policy(CachingOptions.Policy.UPDATE)
                .build(),
            ObjectParser { stream -> stream?.use { it.readBytes() } }
        )

        // TODO: Only launch if not in unit test!
        GlobalScope.launch {
            // execute runs on the IO dispatcher, and a null result is treated as a failed update.
            val optionalResult = withContext(Dispatchers.IO) {
                operationForSilentUpdates.execute()
            }
            if (optionalResult != null) {
                // This is a "silent" background update -> we just write to stdout
                println("Background update successful for request: " + operationForSilentUpdates.request.url.toString())
            } else {
                if (OABase.LOG_HTTP_CACHING) {
                    println("Background update failed for request: " + operation.request.url.toString())
                }
            }
        }
    }

    /**
     * Posts the callback to Dispatchers.Main instead of calling it on the interceptor's thread, so
     * it may run after the response has already been handed back; a null callback does nothing.
     */
    private fun notifyUpdateCallback(
        updateCallback: CachingOptions.UpdateCallback?,
        updateResult: CachingOptions.UpdateResult,
        request: Request
    ) {
        updateCallback?.let {
            GlobalScope.launch(Dispatchers.Main) {
                updateCallback.onUpdate(updateResult, request)
            }
        }
    }

    companion object {

        /**
         * Integer division truncates, so 1999 ms counts as 1 second. For a cached response, the
         * receipt time is when it was first fetched, not when it was served from the cache.
         */
        private fun getAgeInSeconds(response: Response): Long {
            return (System.currentTimeMillis() - response.receivedResponseAtMillis) / 1000
        }

        /**
         * OkHttp's cache adds a Warning with code 110 when it serves a response past its freshness
         * lifetime. Any Warning header containing both substrings counts as stale.
         */
        private fun isStaleResponse(response: Response): Boolean {
            for (header in response.headers("Warning")) {
                if (header.contains("110") && header.contains("stale")) {
                    // TODO Also check for fresh?
                    return true
                }
            }
            return false
        }

        /**
         * Walks the cache's URL iterator and removes the first entry whose URL string equals the
         * request's exactly, which evicts that cached response. A client without a cache makes
         * this a no-op, and IOExceptions are printed rather than thrown.
         */
        fun removeCachedResponse(httpClient: OkHttpClient, request: Request) {
            // Remove a cached response for a certain http request (if present)
            try {
                val url = request.url.toString()

                val cache = httpClient.cache

                cache?.apply {
                    val urlIterator = urls()
                    while (urlIterator.hasNext()) {
                        val s = urlIterator.next()
                        if (s == url) {
                            urlIterator.remove()
                            break
                        }
                    }
                }
            } catch (ignored: IOException) {
                ignored.printStackTrace()
            }

        }
    }

}
