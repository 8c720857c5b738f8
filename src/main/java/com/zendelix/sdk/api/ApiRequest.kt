/*
 * Runs a list of OkHttp requests as one request and returns all their parsed items in one list,
 * either blocking in sync() or on a coroutine in async() that reports to a listener. Both paths
 * call CoroutineAccessImpl.load(), which starts every request at once under the current job and
 * then awaits them in order. A null response from any request marks the run failed and cancels
 * that job, and with it the rest.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ApiRequest<T, V : ApiResponse<T>>(
    private val baseApi: BaseApi,
    httpClient: OkHttpClient,
    private val requests: List<Request>,
    delegate: RequestDelegate?,
    cachingOptions: CachingOptions,
    objectParser: ObjectParser<V>
) : BaseRequest<List<T>> {

    /**
     * Child of the SDK-wide job: cancelling that one also cancels this request, while cancel()
     * here stops only this request. A finished run completes it, so it leaves the SDK-wide job;
     * the next run gets a new one unless this request was cancelled.
     */
    private var job: CompletableJob = Job(baseApi.oa.job)
        get() {
            if (field.isCompleted && !field.isCancelled) field = Job(baseApi.oa.job)
            return field
        }
    /**
     * The job is passed as a lambda so the inner class always goes through the getter and sees the
     * job of the current run, not the one that existed at construction.
     */
    private val _coroutine = CoroutineAccessImpl(baseApi, { job }, httpClient, delegate, requests, cachingOptions, objectParser)

    override val coroutine: CoroutineAccess<List<T>>
        get() = _coroutine

    override fun sync(): List<T>? {
        // With nothing to fetch, the result is an empty list, and the job is still completed as it
        // is after a real run.
        if (requests.isEmpty()) return emptyList<T>().also { job.complete() }
        val response = try {
            // The job in this context becomes the parent of runBlocking's coroutine, so cancel()
            // from another thread ends the wait and lands in the CancellationException branch,
            // which gives null.
            runBlocking(job + baseApi.oa.workDispatcher) {
                _coroutine.load()
            }
        } catch (e: CancellationException) {
            return null
        } catch (e: InterruptedException) {
            return null
        } finally {
            job.complete()
        }
        return response
    }

    override fun async(listener: ResultListener<List<T>>?) {
        if (requests.isEmpty()) {
            job.complete()
            listener?.onResult(ArrayList())
            return
        }
        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            var response: List<T>? = null
            try {
                response = _coroutine.load()
            } catch (e: CancellationException) {
                // A cancelled load leaves the response null
            } catch (e: InterruptedException) {
                // An interrupted load leaves the response null
            }
            // A failure cancels the job as well, so failed must win over cancelled: a failed run
            // still passes null to the listener, while a run stopped by cancel() gets no callback.
            if (!_coroutine.cancelled || _coroutine.failed) {
                listener?.onResult(response)
            }
            job.complete()
        }
    }

    override fun cancel() {
        job.cancel()
    }

    private class CoroutineAccessImpl<T, V : ApiResponse<T>>(
        private val module: BaseApi,
        private val job: () -> Job,
        private val httpClient: OkHttpClient,
        private val requestDelegate: RequestDelegate?,
        private val requests: List<Request>,
        private val cachingOptions: CachingOptions,
        private val objectParser: ObjectParser<V>
    ) :
        CoroutineAccess<List<T>> {

        var failed = false
            private set

        val cancelled: Boolean
            get() = job().isCancelled

        override suspend fun load(): List<T>? {
            // Start all requests in parallel, then collect their results in order
            val deferreds = requests.map { request ->
                module.oa.async(job() + module.oa.workDispatcher) {
                    // A null response, or a null from get(), counts as a failure; cancel() then
                    // cancels the shared job and every sibling request still running under it.
                    val response = RequestOperation(httpClient, requestDelegate, request, cachingOptions, objectParser).execute()
                    response?.get() ?: run {
                        failed = true
                        cancel()
                        null
                    }
                }
            }
            val responses = mutableListOf<List<T>>()
            for (deferred in deferreds) {
                // Checked before each await, so a failure or cancel seen between requests ends the
                // loop without waiting on the rest.
                if (failed || cancelled) {
                    break
                }
                // A request that failed cancelled the job: its load yields null, as sync() and async() do.
                val items = try { deferred.await() } catch (e: CancellationException) { if (failed) return null else throw e } ?: return null
                responses.add(items)
            }
            // Item lists are joined in request order: for example, [a, b] from the first request
            // and [c] from the second give [a, b, c].
            return if (failed || cancelled) {
                null
            } else {
                responses.flatten()
            }
        }

        override fun cancel() {
            job().cancel()
        }
    }
}
