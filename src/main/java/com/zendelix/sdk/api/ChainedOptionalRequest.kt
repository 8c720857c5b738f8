/*
 * Runs a first request, passes its result to the subclass's with to build a second request, and
 * returns that second request's result through the sync, async or coroutine path. Each path stores
 * the built request in chainedRequest so cancel can reach both stages. If with returns null, sync
 * and load yield null and async never calls the listener.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * Chain 2 requests: the second request is created from the result of the first one,
 * even if that result is `null`.
 *
 * @see ChainedRequest
 */
internal abstract class ChainedOptionalRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    @Suppress("UNCHECKED_CAST")
    private inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            val firstResult = request.coroutine.load()

            // Unlike ChainedRequest, a null first result still reaches with here.
            chainedRequest = with(firstResult)
            return chainedRequest?.coroutine?.load()
        }

        override fun cancel() {
            this@ChainedOptionalRequest.request.coroutine.cancel()
            this@ChainedOptionalRequest.chainedRequest?.coroutine?.cancel()
        }
    }

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    /**
     * Stays null until the first stage finishes, so cancelling earlier stops only the first
     * request.
     */
    private var chainedRequest: BaseRequest<V>? = null

    override fun sync(): V? {
        val firstResult: T? = request.sync()

        chainedRequest = with(firstResult)

        return chainedRequest?.sync()
    }

    override fun async(listener: ResultListener<V & Any>?) {
        request.async(object : ResultListener<T?> {
            override fun onResult(result: T?) {
                chainedRequest = with(result)
                chainedRequest?.async(listener)
            }
        })
    }

    /**
     * Create a new chained request. `previousResult` may be `null`.
     */
    abstract fun with(previousResult: T?): BaseRequest<V>?

    override fun cancel() {
        request.cancel()
        chainedRequest?.cancel()
    }
}
