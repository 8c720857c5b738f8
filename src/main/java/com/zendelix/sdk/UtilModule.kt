package com.zendelix.sdk

import java.io.InputStream
import okhttp3.HttpUrl
import okhttp3.Request
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.coroutine.CachingOptions

/**
 * Runs the app's own work the way the SDK runs its requests.
 */
interface UtilModule : BaseModule {

    /** Runs [block] on the work dispatcher when the request runs. */
    fun <T> block(block: com.zendelix.sdk.api.Block<T>): BaseRequest<T>

    /** Runs [runnable] on the work dispatcher; the result is always null. */
    fun block(runnable: Runnable): BaseRequest<Void>

    /** Runs [block] with the result of [request] (null when it failed) once it is done. */
    fun <I, O> after(request: BaseRequest<I>, block: Block<I?, O>): BaseRequest<O>

    /** An id for this installation, the same on every call. */
    fun uniqueDeviceId(): String

    /** The body of [request], loaded through the SDK's HTTP client and cache. */
    fun inputStream(request: Request): BaseRequest<InputStream>

    /** Loads the JSON object at [url] through the SDK's HTTP client and cache. */
    fun tileList(url: HttpUrl, cachingOptions: CachingOptions): BaseRequest<ObjectNode>

    fun interface Block<I, O> {
        fun run(input: I): O?
    }
}
