package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A helper class to transform `T` to `V` for a request.
 */
abstract class TransformOptionalRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    /**
     * Transform the result of a delegated request.
     */
    abstract fun to(result: T?): V?

    /**
     * Synchronously execute the delegated request and return the transformed result
     *
     * @return The transformed result object
     */
    override fun sync(): V? = to(request.sync())

    /**
     * Asynchronously execute the delegated request and deliver the transformed result to a [ResultListener]
     *
     * @param listener The result listener that is called with the transformed result
     */
    override fun async(listener: ResultListener<V & Any>?): Unit = request.async { result ->
        listener?.onResult(
            to(result)
        )
    }

    /**
     * Cancel the delegated request.
     */
    override fun cancel(): Unit = request.cancel()

    /**
     * Coroutine access is built once per instance and forwards each call to the wrapped request's
     * own coroutine access.
     */
    override val coroutine: CoroutineAccess<V> = object : CoroutineAccess<V> {
        // Unlike TransformRequest, a null delegate result is still passed to to(), so the subclass
        // decides what null becomes.
        override suspend fun load(): V? = this@TransformOptionalRequest.to(request.coroutine.load())

        // Cancels through the delegate's coroutine access, the same one that load() uses.
        override fun cancel(): Unit = request.coroutine.cancel()
    }
}
