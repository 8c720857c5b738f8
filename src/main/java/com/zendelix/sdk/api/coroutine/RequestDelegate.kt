/*
 * A hook that may serve a request itself or pass it on to the supplied RequestHandler.
 */
package com.zendelix.sdk.api.coroutine

import java.io.InputStream

import okhttp3.Request

interface RequestDelegate {
    fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream?
}
