/*
 * Serves a result that is either already known or computed by a Block on demand, through the
 * blocking, callback and coroutine paths of BaseRequest. All three paths read the same cancelled
 * flag, and either cancel method sets it.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/** @suppress */
class ResultRequest<T> : BaseRequest<T> {

    override val coroutine: CoroutineAccess<T> = CoroutineAccessImpl()

    private var result: T? = null
    private var lazyResult: Block<T>? = null
    private var cancelled: Boolean = false

    constructor(result: T?) {
        this.result = result
    }

    constructor(lazyResult: Block<T>) {
        this.lazyResult = lazyResult
    }

    /**
     * The lazy block runs again on every call, and its value is not stored. If the block yields
     * null, the value falls back to result, which is null when the lazy constructor was used.
     */
    override fun sync(): T? =
        when {
            cancelled                 -> null
            else                      -> lazyResult?.get() ?: result
        }

    override fun async(listener: ResultListener<T & Any>?) {
        // A null listener or an earlier cancel means nothing is computed and no callback is made.
        if (cancelled || listener == null) {
            return
        }

        listener.onResult(lazyResult?.get() ?: result)
    }

    override fun cancel() {
        cancelled = true
    }

    private inner class CoroutineAccessImpl : CoroutineAccess<T> {

        override suspend fun load() =
            when {
                cancelled                 -> null
                else                      -> lazyResult?.get() ?: result
            }

        override fun cancel() {
            this@ResultRequest.cancelled = true
        }

    }
}
