/*
 * Gives API classes shared plumbing on top of an OABase and a mutable Configuration: per-class
 * key/value storage in the OABase data store, HTTPS URI construction, OkHttp request building and
 * wrapping requests into BaseRequest objects. A typical call starts with getBaseUriBuilder, adds
 * path segments, passes the builder to one of the createHttp* methods (all of which go through
 * attachHeaders) and hands the resulting Request to createBaseRequest. That method binds the
 * requests to the current httpClient, the configured request delegate, caching options and a
 * Jackson parser. Because configuration is a var, the URIs and the client come from whatever
 * configuration is current at each call.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.DataStore
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale
import kotlin.jvm.JvmStatic
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Base class for `<X>Api` classes.
 */
@Suppress("unused")
public abstract class BaseApi protected constructor(@get:JvmName("getOA") public val oa: OABase, configuration: Configuration) :
    BaseModule {

    /**
     * The current [Configuration].
     */
    override var configuration: Configuration = configuration

    /**
     * The getter asks HttpClientHelper on every access, using the current configuration and
     * oa.cacheDir; nothing is cached in this class.
     */
    public val httpClient: OkHttpClient
        get() = HttpClientHelper.getHttpClient(configuration, oa.cacheDir)

    /**
     * Keys are namespaced by the runtime class name, so two subclasses can use the same key
     * without overwriting each other's values.
     */
    protected fun setValue(key: String, value: String?) {
        dataStore.setValue(this::class.java.name, key, value)
    }

    protected fun setValues(keyValuePairs: Map<String, String>) {
        dataStore.setValues(this::class.java.name, keyValuePairs)
    }

    protected fun getValue(key: String): String? {
        return dataStore.getValue(this::class.java.name, key)
    }

    /**
     * Only this class's namespace is cleared; values stored by other classes stay in the data
     * store.
     */
    protected fun clearValues() {
        dataStore.clear(this::class.java.name)
    }

    /**
     * Returns an [UriBuilder] with basic properties already set from the configuration.
     *
     * @param includeProjectId If true (default is true), appends the project id as `project/<id>` path,
     * otherwise sets the `proj` query parameter.
     */
    @JvmOverloads
    public fun getBaseUriBuilder(includeProjectId: Boolean = true): UriBuilder =
        UriBuilder()
            .scheme("https")
            .authority(configuration.apiServer.value)
            .appendPath("api")
            .appendPath("v2")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))
            .also { uriBuilder ->
                if (includeProjectId) {
                    // The project id becomes a path segment after api/v2, so callers append their
                    // own segments after project/<id>.
                    uriBuilder
                        .appendPath("project")
                        .appendPath(configuration.projectId)
                } else {
                    // Here the path stops at api/v2 and the project id travels only as the proj
                    // query parameter.
                    uriBuilder
                        .appendQueryParameter("proj", configuration.projectId)
                }
            }

    protected val dataStore: DataStore
        get() = oa.dataStore

    /**
     * Returns a [BaseRequest]-object, which will execute the given closure once executed.
     * @see Block
     */
    protected fun <T> createBlockRequest(block: Block<T>): BaseRequest<T> {
        // The block is wrapped together with this module into a BlockRequest, so it runs only when
        // that request is executed.
        return BlockRequest(this, block)
    }

    protected fun <T, V : ApiResponse<T>> createBaseRequest(
        request: Request,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<T>> {
        // A single request is wrapped in a list, so both overloads return BaseRequest<List<T>>.
        val requests = CollectionUtils.wrap(request)
        return createBaseRequest(requests, typeReference, cachingOptions)
    }

    protected fun <T, V : ApiResponse<T>> createBaseRequest(
        requests: List<Request>,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<T>> {
        // A null cachingOptions falls back to defaultCachingOptions. httpClient is read at this
        // moment, so the request keeps that client even if configuration changes later. The parser
        // decodes each response as V, which is an ApiResponse<T>, and the result is a List<T>.
        return ApiRequest(
            this,
            httpClient,
            requests,
            configuration.requestDelegate,
            cachingOptions ?: defaultCachingOptions,
            JacksonObjectParser(typeReference)
        )
    }

    /**
     * Creates a simple [Request]-object with "GET" as http method.
     */
    @JvmOverloads
    protected fun createHttpGet(
        uriBuilder: UriBuilder,
        headers: MutableMap<String, String>? = null
    ): Request {
        return attachHeaders(Request.Builder().url(uriBuilder.build()!!.toString()), headers).build()
    }

    protected fun createHttpPost(uriBuilder: UriBuilder, jsonBody: JsonNode): Request {
        return createHttpPost(uriBuilder, null, jsonBody)
    }

    protected fun createHttpPost(
        uriBuilder: UriBuilder,
        headers: MutableMap<String, String>?,
        jsonBody: JsonNode?,
    ): Request {
        // If the JsonNode cannot be serialized, jsonNodeToString yields null, and the request then
        // goes out with an empty JSON body rather than failing.
        return createHttpPost(
            uriBuilder,
            headers,
            jsonBody?.let { jsonNodeToString(it) }
        )
    }

    protected fun createHttpPost(uriBuilder: UriBuilder, jsonBody: String): Request {
        return createHttpPost(uriBuilder, null, jsonBody)
    }

    /**
     * Creates a simple [Request] with "POST" as http method; without a body the payload is empty.
     */
    @JvmOverloads
    protected fun createHttpPost(
        uriBuilder: UriBuilder,
        headers: MutableMap<String, String>? = null,
        jsonBody: String? = null,
    ): Request {
        // Builder calls change requestBuilder in place, so the final build() still carries the
        // URL, the headers and the POST body. A null jsonBody becomes an empty string body, so the
        // request always has a JSON content type.
        val requestBuilder = Request.Builder()
        attachHeaders(requestBuilder.url(uriBuilder.build().toString()), headers)
            .post(
                jsonBody?.toRequestBody(MEDIA_TYPE_JSON)
                    ?: "".toRequestBody(MEDIA_TYPE_JSON)
            ).build()
        return requestBuilder.build()
    }

    protected fun createHttpPut(uriBuilder: UriBuilder, jsonBody: JsonNode): Request {
        return createHttpPut(uriBuilder, null, jsonBody)
    }

    protected fun createHttpPut(
        uriBuilder: UriBuilder,
        headers: MutableMap<String, String>?,
        jsonBody: JsonNode?,
    ): Request {
        return createHttpPut(
            uriBuilder,
            headers,
            jsonBody?.let { jsonNodeToString(it) }
        )
    }

    protected fun createHttpPut(uriBuilder: UriBuilder, jsonBody: String): Request {
        return createHttpPut(uriBuilder, null, jsonBody)
    }

    @JvmOverloads
    protected fun createHttpPut(
        uriBuilder: UriBuilder,
        headers: MutableMap<String, String>? = null,
        jsonBody: String? = null,
    ): Request {
        // As with POST, the chained calls change builder itself, and a null body is sent as an
        // empty JSON payload.
        val builder = Request.Builder()
        attachHeaders(builder.url(uriBuilder.build().toString()), headers)
            .put(
                jsonBody?.toRequestBody(MEDIA_TYPE_JSON)
                    ?: "".toRequestBody(MEDIA_TYPE_JSON)
            )
            .build()
        return builder.build()
    }

    @JvmOverloads
    protected fun createHttpDelete(
        uriBuilder: UriBuilder,
        headers: MutableMap<String, String>? = null,
    ): Request {
        // DELETE is built without a body, and it gets the same default Accept header as the other
        // methods.
        return attachHeaders(
            Request.Builder()
                .delete()
                .url(uriBuilder.build()!!.toString()),
            headers,
        )
            .build()
    }

    private fun attachHeaders(
        builder: Request.Builder,
        headers: Map<String, String>?,
    ): Request.Builder {
        // The default Accept header is added only when the caller supplies no Accept key. header()
        // replaces earlier values with the same name, so caller-supplied headers win if the names
        // match.
        if (headers == null || !headers.containsKey("Accept")) {
            builder.header("Accept", "application/json")
        }
        if (headers != null) {
            for ((key, value) in headers) {
                builder.header(key, value)
            }
        }

        return builder
    }

    private fun jsonNodeToString(jsonNode: JsonNode): String? {
        try {
        // The shared mapper writes the node as compact JSON text. On JsonProcessingException the
        // stack trace is printed and the caller receives null.
        return ObjectMappers.getSharedMapper().writeValueAsString(jsonNode) }
        catch (e: JsonProcessingException){
            e.printStackTrace()
        }
        return null
    }

    /**
     * getLanguageFromLocale supplies the lang query parameter. It maps the legacy codes iw, ji and
     * in to he, yi and id, so Locale("iw") yields "he", while a code such as "de" passes through
     * unchanged.
     */
    public companion object {
        /**
         * Extracts the language setting from a locale and "translates" some deprecated language codes.
         *
         * @see Locale.getLanguage
         */
        @JvmStatic
        public fun getLanguageFromLocale(locale: Locale): String =
            when (val language = locale.language) {
                "iw" -> "he"
                "ji" -> "yi"
                "in" -> "id"
                else -> language
            }

        /**
         * The JSON media type is parsed once and reused as the content type for every POST and PUT
         * body.
         */
        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

    }
}
