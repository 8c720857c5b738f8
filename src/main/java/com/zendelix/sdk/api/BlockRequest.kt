package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Wraps a [Block] that is run on the work dispatcher when the request is loaded.
 */
class BlockRequest<T>(
    private val baseApi: BaseApi,
    block: Block<T>,
) : BaseRequest<T> {

    /**
     * The backing coroutine access object providing access to the API.
     */
    override val coroutine: CoroutineAccess<T>
        get() = _coroutine

    /**
     * Child of the SDK-wide job, so shutting that down cancels this request too, while cancelling
     * or failing this request leaves the parent and its other children running. A finished run
     * completes it, so it leaves the SDK-wide job; the next run gets a new one unless this request
     * was cancelled.
     */
    private var job: CompletableJob = SupervisorJob(baseApi.oa.job)
        get() {
            if (field.isCompleted && !field.isCancelled) field = SupervisorJob(baseApi.oa.job)
            return field
        }
    private val _coroutine = CoroutineAccessImpl(baseApi, { job }, block)

    /**
     * Synchronously send the request and read its result from the current thread.
     */
    override fun sync(): T? {
        return try {
            runBlocking(job + baseApi.oa.workDispatcher) {
                _coroutine.load()
            }
        } catch (e: CancellationException) {
            null
        } catch (e: InterruptedException) {
            null
        } finally {
            job.complete()
        }
    }

    /**
     * Asynchronously send the request and dispatch the given [listener] with the result on
     * the response dispatcher.
     */
    override fun async(listener: ResultListener<T & Any>?) {
        // Runs on the response dispatcher so the listener is called there; load() itself switches
        // to the work dispatcher.
        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            val result = try {
                _coroutine.load()
            } catch (e: CancellationException) {
                null
            } catch (e: InterruptedException) {
                null
            }
            // A cancelled request only reports back if the block itself failed
            if (!_coroutine.cancelled || _coroutine.failed) {
                listener?.onResult(result)
            }
            job.complete()
        }
    }

    /**
     * Cancels the request and stops its execution. The result will be `null`.
     */
    override fun cancel() {
        // A cancelled job is never replaced, so once cancelled, every later sync() or async() load
        // yields null.
        job.cancel()
    }

    private class CoroutineAccessImpl<T>(
        private val module: BaseApi,
        private val job: () -> Job,
        private val block: Block<T>,
    ) : CoroutineAccess<T> {

        var failed: Boolean = false
            private set

        val cancelled: Boolean
            get() = job().isCancelled

        override suspend fun load(): T? {
            var result: T? = null

            withContext(job() + module.oa.workDispatcher) {
                result = block.get()
                // A null from the block counts as a failure, so the listener still hears about it
                // after cancel().
                failed = result == null
            }

            // Drops a result whose block finished after cancel() was called.
            return if (failed || cancelled) null else result
        }

        override fun cancel() {
            job().cancel()
        }
    }
}
