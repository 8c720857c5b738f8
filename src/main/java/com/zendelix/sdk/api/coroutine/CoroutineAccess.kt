/*
 * A suspending loader that yields a nullable result and can be cancelled.
 */
package com.zendelix.sdk.api.coroutine

interface CoroutineAccess<T> {

    suspend fun load(): T?

    fun cancel()

}
