package com.zendelix.sdk.api

/**
 * A parsed server response: the items it carries, in order.
 */
interface ApiResponse<T> {
    fun get(): List<T>
}
