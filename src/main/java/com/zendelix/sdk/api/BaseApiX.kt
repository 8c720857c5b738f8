/*
 * Gives API classes a typed view of their OAX instance, per-class storage in its encrypted data
 * store, and request builders for raw streams and portal URIs. Every encrypted accessor passes
 * javaClass.name, so each concrete subclass reads and writes only its own namespace, and all of
 * them do nothing or return null when the store is absent. Stream requests wrap one OkHttp request
 * in an ApiRequest whose parser turns the body into a one-item response, which RequestFactory
 * turns into a single-result request.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.DataStore
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.io.InputStream
import okhttp3.Request

/**
 * Base class for APIs backed by an [OAX] instance, with access to its encrypted data store.
 */
public abstract class BaseApiX(oa: OAX, configuration: Configuration) : BaseApi(oa, configuration) {

    /**
     * The unchecked cast throws if the shared oa is not an OAX, so subclasses must be built with
     * one; JvmName keeps the Java getter named getOAX.
     */
    @get:JvmName("getOAX")
    val oax: OAX get() = oa as OAX

    /**
     * Read from oax on each access rather than cached, so a store set or replaced later is seen
     * here.
     */
    protected val encryptedDataStore: DataStore? get() = oax.encryptedDataStore

    // Values are stored under the concrete class name as namespace
    protected fun setEncryptedValue(key: String, value: String?) {
        encryptedDataStore?.setValue(javaClass.name, key, value)
    }

    protected fun setEncryptedValues(keyValuePairs: Map<String, String>) {
        encryptedDataStore?.setValues(javaClass.name, keyValuePairs)
    }

    protected fun getEncryptedValue(key: String): String? {
        return encryptedDataStore?.getValue(javaClass.name, key)
    }

    protected fun clearEncryptedValues() {
        encryptedDataStore?.clear(javaClass.name)
    }

    protected fun createHttpStreamRequest(request: Request, options: CachingOptions?): BaseRequest<InputStream> {
        // Supplies this API's default caching options when none are given, then delegates to the
        // static builder below.
        return createHttpStreamRequest(this, request, options ?: defaultCachingOptions)
    }

    private class StreamObjectParser : ObjectParser<StreamWrapper> {

        override fun parse(stream: InputStream?): StreamWrapper? {
            // A null body gives a null result instead of a wrapper around nothing.
            return stream?.let { StreamWrapper(it) }
        }
    }

    private class StreamWrapper(private val inputStream: InputStream) : ApiResponse<InputStream> {

        override fun get(): List<InputStream> {
            // The stream is returned as a list because ApiResponse is list-shaped; the
            // single-result request takes it from there.
            return CollectionUtils.wrap(inputStream)
        }
    }

    companion object {

        @JvmStatic
        fun createHttpStreamRequest(baseApi: BaseApi, request: Request, options: CachingOptions?): BaseRequest<InputStream> {
            val finalRequest = ApiRequest<InputStream, StreamWrapper>(
                baseApi,
                baseApi.httpClient,
                listOf(request),
                baseApi.configuration.requestDelegate,
                options ?: baseApi.defaultCachingOptions,
                StreamObjectParser()
            )

            return RequestFactory.createSingleResultRequest(finalRequest)
        }

        @JvmStatic
        fun getBasePortalUriBuilder(baseApi: BaseApi): UriBuilder {
            // The API path segments are removed before the portal segment and the language are
            // appended, and the lang query parameter is dropped because the language moves into
            // the path.
            return baseApi.getBaseUriBuilder(false)
                .removePath("api")
                .removePath("v2")
                .appendPath("alpportal")
                .removeQueryParameter("lang")
                .appendPath(getLanguageFromLocale(baseApi.oa.configuration.locale))
        }
    }
}
