package com.zendelix.sdk.api

object RequestFactoryX {

    /** The headers that make a request carry the user's [token]. */
    @JvmStatic
    fun createHeaders(token: String?): MutableMap<String, String> =
        if (token == null) mutableMapOf() else mutableMapOf("Authorization" to "Bearer $token")
}
