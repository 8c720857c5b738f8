/*
 * Runs a request with its caching options and returns the body stream.
 */
package com.zendelix.sdk.api.coroutine

import java.io.InputStream

import okhttp3.Request

interface RequestHandler {
    fun request(request: Request, cachingOptions: CachingOptions): InputStream?
}
