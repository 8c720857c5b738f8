package com.zendelix.sdk.api

/**
 * A piece of work that yields a value (or null) when it runs.
 */
fun interface Block<T> {
    fun get(): T?
}
