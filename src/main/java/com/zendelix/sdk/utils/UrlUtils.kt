package com.zendelix.sdk.utils

object UrlUtils {

    /** The URL with "http://" put in front when it names no http(s) scheme, e.g. "example.org/a". */
    @JvmStatic
    fun ensureHttpUrl(url: String?): String {
        val trimmed = url?.trim().orEmpty()
        return if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) trimmed else "http://$trimmed"
    }
}
