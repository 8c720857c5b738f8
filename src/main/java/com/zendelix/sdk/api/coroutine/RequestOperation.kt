/*
 * Runs one HTTP request and parses its body with an ObjectParser. execute sends control either to
 * an optional RequestDelegate, which gets a handler wrapping the private stream method, or
 * directly to stream. The parser then consumes whatever stream comes back. cancel may run on
 * another thread and shares the volatile call and canceled fields with stream.
 */
package com.zendelix.sdk.api.coroutine

import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class RequestOperation<T>(
    internal val httpClient: OkHttpClient,
    internal val requestDelegate: RequestDelegate?,
    internal val request: Request,
    internal val cachingOptions: CachingOptions,
    internal val objectParser: ObjectParser<T>
) {

    @Volatile
    private var call: Call? = null
    @Volatile
    private var canceled = false

    private fun stream(request: Request, cachingOptions: CachingOptions): InputStream? {
        // Tagging with this operation and with CachingOptions keyed by its class makes both
        // retrievable through Request.tag on the built request.
        val finalRequest = request.newBuilder()
            .tag(this)
            .tag(CachingOptions::class.java, cachingOptions)
            .build()

        call = httpClient.newCall(finalRequest)
        val response = call!!.execute()

        // A cancel that arrives while the blocking execute runs still ends in failure here, and
        // the response is closed instead of being handed on.
        if (canceled) {
            response.close()
            throw IOException("Request was cancelled")
        }

        if (!response.isSuccessful) {
            response.close()
            throw IOException(response.toString())
        }

        return response.body?.byteStream()
    }

    fun cancel() {
        canceled = true
        call?.cancel()
    }

    fun execute(): T? {
        if (canceled) return null

        var response: T? = null
        var stream: InputStream? = null
        try {
            // If the delegate is null or returns null, the request goes straight through stream.
            stream = requestDelegate?.request(createRequestHandler(), request, cachingOptions)
                ?: stream(request, cachingOptions)

            response = objectParser.parse(stream)
            // A non-null stream that parses to null calls CachingInterceptor.removeCachedResponse
            // for this request.
            if (response == null && stream != null) {
                println("RequestOperation: failed to parse response of $request")
                CachingInterceptor.removeCachedResponse(httpClient, request)
            }

        } catch (e: IOException) {
            // Any IOException from the request or the parser is printed and execute returns null.
            // If stream() itself threw, stream is still null and nothing is closed.
            e.printStackTrace()
            closeStream(stream)
        }

        return response
    }

    private fun closeStream(stream: InputStream?) {
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun createRequestHandler(): RequestHandler {
        return object : RequestHandler {
            override fun request(request: Request, cachingOptions: CachingOptions): InputStream? {
                return stream(request, cachingOptions)
            }
        }
    }
}
