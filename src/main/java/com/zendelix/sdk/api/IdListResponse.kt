package com.zendelix.sdk.api

/**
 * One block of object ids; [totalCount] is the number of ids the query has in all, when known.
 */
interface IdListResponse {
    val ids: List<String>
    val totalCount: Int?
}
