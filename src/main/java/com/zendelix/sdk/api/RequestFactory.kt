/*
 * Builds request objects for the SDK's API: fixed or lazily computed results, a first-element view
 * of a list request, and pageable requests. The pageable builders link an id request to a data
 * request through ChainedRequest. A single sync or async run therefore fetches ids first and then
 * loads the objects for them. pager() instead hands the same providers to a new Pager for
 * page-by-page loading. The factory keeps no state of its own, and each call returns a new
 * wrapper.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager
import kotlin.jvm.JvmStatic

object RequestFactory {

    @JvmStatic
    fun <T> createResultRequest(result: T): BaseRequest<T> =
        ResultRequest(result)

    /** @suppress */
    @JvmStatic
    fun <T> createLazyResultRequest(lazyResult: Block<T>): BaseRequest<T> =
        ResultRequest(lazyResult)

    /**
     * Wraps a list request so that callers get its first element: a result of [a, b] yields a, and
     * an empty list yields null.
     */
    @JvmStatic
    fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> {
        return object : TransformRequest<List<T>, T>(request) {
            override fun to(result: List<T>): T? {
                return when {
                    result.isNotEmpty() -> result[0]
                    else                -> null
                }
            }
        }
    }

    /** @suppress */
    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        ids: List<String>,
        request: BaseRequest<List<T>>,
        pagerDataProvider: Pager.DataProvider<T>
    ): PageableRequest<T> {
        // The id provider is built from this fixed id list, so the pager pages over exactly these
        // ids while the given request runs unchanged.
        val provider = Pager.createIdProvider(ids)

        return PagerRequest(
            request = request,
            dataProvider = pagerDataProvider,
            idProvider = provider
        )
    }

    /** @suppress */
    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        maxCount: Int,
        pagerIdDataProvider: IdDataProvider<T>
    ): PageableRequest<T> {

        // -1 means no limit, so the maximum id request size is used
        val idMaxCount = if (maxCount != -1) maxCount else 20000
        // With maxCount 50 the id request asks for 50 ids, and with -1 it asks for 20000; the
        // second argument is always 0 here.
        val idRequest = pagerIdDataProvider.provideRequest(idMaxCount, 0)

        // Runs the id request first and feeds the ids it returns into a second request from the
        // same provider, so sync and async deliver the objects rather than the ids.
        val request = object : ChainedRequest<IdListResponse, List<T>>(idRequest) {
            override fun with(result: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(result.ids)
            }
        }
        // One provider serves as both the data provider and the id provider here, and the id block
        // size is passed as -1 instead of the default 500.
        return PagerRequest(
            request = request,
            maxCount = maxCount,
            idRequestBlockSize = -1,
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider
        )
    }

    /** @suppress */
    @JvmStatic
    fun <T : Identifiable> createChainedPagerRequest(
        idRequest: BaseRequest<List<String>>,
        pagerDataProvider: Pager.DataProvider<T>
    ): PageableRequest<T> {
        val request = object : ChainedRequest<List<String>, List<T>>(idRequest) {
            override fun with(result: List<String>): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result)
            }
        }

        // The pager gets its own id provider, built from idRequest and separate from the chained
        // request above.
        val provider = Pager.createIdProvider(idRequest)

        return PagerRequest(
            request = request,
            dataProvider = pagerDataProvider,
            idProvider = provider
        )
    }

    /** @suppress */
    @JvmStatic
    fun <T : Identifiable, V : IdListResponse> createChainedPagerRequest(
        maxCount: Int,
        pagerDataProvider: Pager.DataProvider<T>,
        pagerIdProvider: Pager.IdProvider<V>
    ): PageableRequest<T> {

        // -1 means no limit, so the maximum id request size is used
        val idMaxCount = if (maxCount != -1) maxCount else 20000
        val idRequest = pagerIdProvider.provideRequest(idMaxCount, 0)

        // V only has to be an IdListResponse, so any response type from the given id provider
        // works as long as it exposes ids.
        val request = object : ChainedRequest<V, List<T>>(idRequest) {
            override fun with(result: V): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result.ids)
            }
        }
        return PagerRequest(
            request = request,
            maxCount = maxCount,
            dataProvider = pagerDataProvider,
            idProvider = pagerIdProvider
        )
    }

    /** @suppress */
    private class PagerRequest<T : Identifiable>(
        private val request: BaseRequest<List<T>>,
        private val maxCount: Int = -1,
        private val idRequestBlockSize: Int = 500,
        private val dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataProvider: Pager.DataProvider<T>,
        private val idProvider: Pager.IdProvider<*>
    ) : PageableRequest<T> {

        /**
         * Coroutine access, like sync, async and cancel below, comes straight from the wrapped
         * request; only pager() uses the provider and size arguments.
         */
        override val coroutine: CoroutineAccess<List<T>> =
            request.coroutine

        /**
         * Each call builds a new Pager, so pagers share no page state with each other or with the
         * wrapped request.
         */
        override fun pager(pageSize: Int): Pager<T> {
            return Pager(
                pageSize,
                maxCount,
                idRequestBlockSize,
                dataRequestBlockSize,
                dataProvider,
                idProvider
            )
        }

        override fun sync(): List<T>? = request.sync()

        override fun async(listener: ResultListener<List<T>>?) = request.async(listener)

        override fun cancel() = request.cancel()
    }
}
