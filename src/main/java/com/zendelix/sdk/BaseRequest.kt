/*
 * A request runs blocking, through a listener, or through coroutine access.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CoroutineAccess

interface BaseRequest<T> {

    fun sync(): T?

    fun async(listener: ResultListener<T & Any>?)

    fun cancel()

    val coroutine: CoroutineAccess<T>
}
