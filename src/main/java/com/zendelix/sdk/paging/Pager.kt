package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.transform

/**
 * Reads a list page by page: ids are asked from the [IdProvider] in blocks of
 * `idRequestBlockSize` (-1: all at once), the objects of a page from the [DataProvider] in blocks
 * of `dataRequestBlockSize`. `maxCount` caps the number of objects (-1: no cap).
 */
class Pager<T : Identifiable>(
    private val pageSize: Int,
    private val maxCount: Int,
    private val idRequestBlockSize: Int,
    private val dataRequestBlockSize: Int,
    private val dataProvider: DataProvider<T>,
    idProvider: IdProvider<*>,
) {

    fun interface DataProvider<T> {
        fun provideRequest(ids: List<String>): BaseRequest<List<T>>
    }

    fun interface IdProvider<V : IdListResponse> {
        /** The ids from [startIndex] on, at most [count] of them. */
        fun provideRequest(count: Int, startIndex: Int): BaseRequest<V>
    }

    @Suppress("UNCHECKED_CAST")
    private val idProvider = idProvider as IdProvider<IdListResponse>
    private val ids = mutableListOf<String>()
    private var idsComplete = false
    private var position = 0

    /** The number of objects the list has in all; null until the server said so. */
    @get:Synchronized
    var totalCount: Int? = null
        private set

    /**
     * The request for the next page, or null when every page was handed out. The page is counted
     * as read once this returns.
     */
    @Synchronized
    fun next(): BaseRequest<List<T>>? {
        val start = position
        val end = if (maxCount >= 0) minOf(start + pageSize, maxCount) else start + pageSize
        if (start >= end || (idsComplete && start >= ids.size)) return null
        position = end
        return idsUpTo(end).chain { loaded ->
            val pageIds = loaded.subList(minOf(start, loaded.size), minOf(end, loaded.size))
            pageIds.chunked(maxOf(1, dataRequestBlockSize))
                .fold(RequestFactory.createResultRequest(emptyList<T>())) { request, blockIds ->
                    request.chain { previous -> dataProvider.provideRequest(blockIds).transform { previous + it } }
                }
        }
    }

    private fun idsUpTo(end: Int): BaseRequest<List<String>> = synchronized(this) {
        if (idsComplete || ids.size >= end) return RequestFactory.createResultRequest(ids.toList())
        val count = if (idRequestBlockSize >= 0) idRequestBlockSize else if (maxCount >= 0) maxCount else MAX_ID_COUNT
        val from = ids.size
        idProvider.provideRequest(count, from).chain { response ->
            synchronized(this) {
                if (ids.size == from) {
                    ids.addAll(response.ids)
                    totalCount = response.totalCount ?: totalCount
                    if (idRequestBlockSize < 0 || response.ids.size < count || response.ids.isEmpty()) {
                        idsComplete = true
                        if (totalCount == null) totalCount = ids.size
                    }
                }
            }
            idsUpTo(end)
        }
    }

    private class ListIdResponse(override val ids: List<String>, override val totalCount: Int?) : IdListResponse

    companion object {
        private const val MAX_ID_COUNT = 20000

        /** Serves blocks of a fixed list of ids. */
        @JvmStatic
        fun createIdProvider(ids: List<String>): IdProvider<IdListResponse> = IdProvider { count, startIndex ->
            RequestFactory.createResultRequest(ListIdResponse(block(ids, count, startIndex), ids.size))
        }

        /** Serves blocks of the ids [idRequest] yields; the request runs for each block asked. */
        @JvmStatic
        fun createIdProvider(idRequest: BaseRequest<List<String>>): IdProvider<IdListResponse> = IdProvider { count, startIndex ->
            idRequest.transform<IdListResponse, List<String>> { ids -> ListIdResponse(block(ids, count, startIndex), ids.size) }
        }

        private fun block(ids: List<String>, count: Int, startIndex: Int): List<String> {
            val from = minOf(startIndex, ids.size)
            return ids.subList(from, if (count < 0) ids.size else minOf(ids.size, from + count))
        }
    }
}
