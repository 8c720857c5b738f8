package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A helper class to transform `T` to `V` for a request.
 */
abstract class TransformRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    /**
     * Transform the result of a delegated request.
     */
    @Suppress("KDocUnresolvedReference") // We don't reference T or V in the documentation
    abstract fun to(result: T): V?

    /**
     * Synchronously execute the delegated request and return the transformed result,
     * or `null` if the delegated request returned `null`
     *
     * @return The transformed result object, or `null`
     */
    override fun sync(): V? = request.sync()?.let { to(it) }

    /**
     * Asynchronously execute the delegated request and deliver the transformed result to a [ResultListener]
     *
     * @param listener The result listener that is called with the transformed result, or `null`
     */
    override fun async(listener: ResultListener<V & Any>?): Unit = request.async { result ->
        listener?.onResult(
            result?.let {
                // to() is reached only with a non-null result; a null delegate result reaches the
                // listener as null, untransformed.
                to(it)
            }
        )
    }

    /**
     * Cancel the delegated request.
     */
    override fun cancel(): Unit = request.cancel()

    /**
     * Mirrors sync() and async(): a null from the delegate's coroutine load skips to() and yields
     * null.
     */
    override val coroutine: CoroutineAccess<V> = object : CoroutineAccess<V> {
        override suspend fun load(): V? = request.coroutine.load()?.let { this@TransformRequest.to(it) }

        // Cancellation goes through the delegate's coroutine access, matching the load above, not
        // through cancel().
        override fun cancel(): Unit = request.coroutine.cancel()
    }
}
