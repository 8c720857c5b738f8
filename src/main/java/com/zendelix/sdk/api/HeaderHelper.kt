/*
 * Builds request headers from a Configuration, keeping any User-Agent and Accept values the caller
 * already set and falling back to the configured user agent and the given Accept value. Configured
 * credentials are merged into any existing Authorization value.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.utils.UriBuilder

internal object HeaderHelper {

    @JvmStatic
    fun authorizationHeaderValue(configuration: Configuration, currentAuthorizationValue: String?): String? {
        return authorizationHeaderValue(configuration.credentials, currentAuthorizationValue)
    }

    @JvmStatic
    fun authorizationHeaderValue(credentials: String?, currentAuthorizationValue: String?): String? {
        if (credentials == null) {
            return currentAuthorizationValue
        }

        // Credentials come first, then the existing value, joined with a comma.
        return UriBuilder.joinTokens(",", listOf(credentials, currentAuthorizationValue))
    }

    @JvmStatic
    fun defaultHeaders(
        configuration: Configuration,
        currentHeaders: Map<String, String>?,
        acceptHeaderValue: String? = "application/json"
    ): Map<String, String> {
        // Copying leaves the caller's map unchanged; a null map starts an empty one.
        val newHeaderMap = currentHeaders?.toMutableMap() ?: mutableMapOf()

        val userAgent = newHeaderMap["User-Agent"] ?: configuration.userAgent
        userAgent?.let { newHeaderMap["User-Agent"] = it }

        // A null acceptHeaderValue adds no Accept header unless the caller set one.
        val userContentType = newHeaderMap["Accept"] ?: acceptHeaderValue
        userContentType?.let { newHeaderMap["Accept"] = it }

        val authorization = authorizationHeaderValue(configuration, newHeaderMap["Authorization"])
        authorization?.let { newHeaderMap["Authorization"] = it }

        return newHeaderMap
    }
}
