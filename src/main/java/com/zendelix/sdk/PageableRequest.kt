package com.zendelix.sdk

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * A request for a list that can also be read page by page.
 */
interface PageableRequest<T : Identifiable> : BaseRequest<List<T>> {
    fun pager(pageSize: Int): Pager<T>
}
