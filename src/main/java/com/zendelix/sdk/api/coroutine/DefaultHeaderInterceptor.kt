/*
 * Rewrites each outgoing request before forwarding it. It sets User-Agent when one was supplied,
 * and sets Authorization to the value HeaderHelper derives from the stored credentials and any
 * Authorization header already on the request.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.HeaderHelper
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class DefaultHeaderInterceptor(
    private val userAgent: String?,
    private val credentials: String?
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Request customization: add headers
        val requestBuilder: Request.Builder = originalRequest.newBuilder()
        userAgent?.let {
            requestBuilder.header(
                "User-Agent",
                it
            )
        }

        val authHeaderKey = "Authorization"
        val authHeaderValue: String? =
            HeaderHelper.authorizationHeaderValue(credentials, originalRequest.header(authHeaderKey))

        // header() replaces any existing value, so whatever HeaderHelper returns wins; a null
        // result leaves the request's original Authorization header untouched.
        authHeaderValue?.let {
            requestBuilder.header(
                authHeaderKey,
                it
            )
        }

        val request: Request = requestBuilder.build()

        return chain.proceed(request)
    }
}
