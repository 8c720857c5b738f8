/*
 * Provides the SDK's utility module. It wraps local work as requests, chains work after a
 * request's result, keeps one device id once made, and fetches raw HTTP streams or a tile list
 * parsed as a JSON object. Block requests and HTTP stream requests are built through the
 * createBlockRequest and createHttpStreamRequest helpers.
 */
package com.zendelix.sdk.api.util

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.UtilModule
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import java.io.InputStream
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.Request

class UtilApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), UtilModule {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

    override fun <T> block(block: Block<T>): BaseRequest<T> = createBlockRequest(block)

    /**
     * The Runnable's outcome becomes a null Void, so callers only learn that the work finished.
     */
    override fun block(runnable: Runnable): BaseRequest<Void> = createBlockRequest(Block<Void> {
        runnable.run()
        null
    })

    /**
     * chainOptional hands the first request's result, which may be null, to block inside a new
     * block request.
     */
    override fun <I, O> after(request: BaseRequest<I>, block: UtilModule.Block<I?, O>): BaseRequest<O> =
        request.chainOptional { input -> createBlockRequest(Block { block.run(input) }) }

    /**
     * Synchronized so that two first calls cannot each make and store a different UUID. Later
     * calls return the stored id.
     */
    @Synchronized
    override fun uniqueDeviceId(): String =
        getValue(KEY_DEVICE_ID) ?: UUID.randomUUID().toString().also { setValue(KEY_DEVICE_ID, it) }

    override fun inputStream(request: Request): BaseRequest<InputStream> = createHttpStreamRequest(request, null)

    override fun tileList(url: HttpUrl, cachingOptions: CachingOptions): BaseRequest<ObjectNode> =
        object : TransformRequest<InputStream, ObjectNode>(createHttpStreamRequest(Request.Builder().url(url).build(), cachingOptions)) {
            // A read or parse failure, or a top-level JSON value that is not an object, yields
            // null instead of an exception.
            override fun to(result: InputStream): ObjectNode? =
                runCatching { ObjectMappers.getSharedMapper().readTree(result) as? ObjectNode }.getOrNull()
        }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
