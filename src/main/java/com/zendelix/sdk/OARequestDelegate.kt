package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate

/**
 * A [RequestDelegate] that is handed the [OAX] instance whose configuration carries it.
 */
interface OARequestDelegate : RequestDelegate {
    fun setOA(oa: OAX)
}
