package com.zendelix.sdk.api.coroutine

import java.io.InputStream

/**
 * Turns a response body into an object; null when there is nothing to parse.
 */
fun interface ObjectParser<T> {
    fun parse(stream: InputStream?): T?
}
