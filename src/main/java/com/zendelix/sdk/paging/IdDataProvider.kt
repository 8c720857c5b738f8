package com.zendelix.sdk.paging

import com.zendelix.sdk.api.IdListResponse

/**
 * Provides both the ids and the objects of a paged list.
 */
interface IdDataProvider<T> : Pager.DataProvider<T>, Pager.IdProvider<IdListResponse>
