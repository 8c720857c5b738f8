package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * Chain 2 requests: the second request is created from the result of the first one.
 * If the first result is `null`, the chain stops and `null` is delivered.
 *
 * @see ChainedOptionalRequest
 */
internal abstract class ChainedRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    @Suppress("UNCHECKED_CAST")
    private inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            // A null first result ends the chain here, so with() is never called with null, as its
            // contract promises.
            val firstResult = request.coroutine.load()
                ?: return null

            // Stored so cancel() can also stop the second request once it exists.
            chainedRequest = with(firstResult)
            return chainedRequest?.coroutine?.load()
        }

        override fun cancel() {
            this@ChainedRequest.request.coroutine.cancel()
            this@ChainedRequest.chainedRequest?.coroutine?.cancel()
        }
    }

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    private var chainedRequest: BaseRequest<V>? = null

    override fun sync(): V? {
        val firstResult: T? = request.sync()
        if (firstResult == null) {
            return null
        }

        chainedRequest = with(firstResult)

        return chainedRequest?.sync()
    }

    override fun async(listener: ResultListener<V & Any>?) {
        request.async(object : ResultListener<T?> {
            override fun onResult(result: T?) {
                if (result != null) {
                    chainedRequest = with(result)
                    chainedRequest?.async(listener)
                } else {
                    // The listener still gets a result when the chain stops early.
                    listener?.onResult(null)
                }
            }
        })
    }

    /**
     * Create a new chained request. It is guaranteed that `previousResult` is not `null`.
     */
    abstract fun with(previousResult: T): BaseRequest<V>?

    override fun cancel() {
        // Before the first result arrives, chainedRequest is null and only the first request is
        // cancelled.
        request.cancel()
        chainedRequest?.cancel()
    }
}
