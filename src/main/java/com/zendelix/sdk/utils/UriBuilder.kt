package com.zendelix.sdk.utils

import java.net.URI

/**
 * Builds a URI from a scheme, an authority ("host[:port]"), path segments and query parameters;
 * segments and parameters are percent-encoded, and segments and parameters can also be removed.
 */
class UriBuilder {

    private var scheme: String? = null
    private var authority: String? = null
    private val pathSegments = mutableListOf<String>()
    private val queryParameters = mutableListOf<kotlin.Pair<String, String>>()

    fun scheme(scheme: String?): UriBuilder = apply { this.scheme = scheme }

    fun authority(authority: String?): UriBuilder = apply { this.authority = authority }

    fun appendPath(segment: String): UriBuilder = apply { pathSegments.add(segment) }

    /** Removes the first path segment equal to [segment]. */
    fun removePath(segment: String): UriBuilder = apply { pathSegments.remove(segment) }

    /** A null value adds nothing. */
    fun appendQueryParameter(name: String, value: String?): UriBuilder = apply {
        if (value != null) queryParameters.add(kotlin.Pair(name, value))
    }

    fun removeQueryParameter(name: String): UriBuilder = apply { queryParameters.removeAll { it.first == name } }

    fun build(): URI = URI.create(buildString {
        scheme?.let { append(it).append(':') }
        authority?.let { append("//").append(it) }
        pathSegments.forEach { append('/').append(encode(it)) }
        queryParameters.forEachIndexed { index, (name, value) ->
            append(if (index == 0) '?' else '&').append(encode(name)).append('=').append(encode(value))
        }
    })

    override fun toString(): String = build().toString()

    fun interface StringConverter<T> {
        fun asString(value: T): String?
    }

    companion object {

        private const val UNRESERVED = "_-!.~'()*"

        /** Joins the tokens that are not null, e.g. ("," , ["a", null, "b"]) gives "a,b". */
        @JvmStatic
        fun joinTokens(delimiter: String, tokens: Iterable<String?>?): String =
            tokens?.filterNotNull()?.joinToString(delimiter) ?: ""

        @JvmStatic
        fun <T> joinTokens(delimiter: String, tokens: Iterable<T>?, converter: StringConverter<T>): String =
            joinTokens(delimiter, tokens?.map { converter.asString(it) })

        private fun encode(value: String): String = buildString {
            for (byte in value.toByteArray(Charsets.UTF_8)) {
                val c = (byte.toInt() and 0xff).toChar()
                if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || UNRESERVED.indexOf(c) >= 0) {
                    append(c)
                } else {
                    append('%').append("%02X".format(byte.toInt() and 0xff))
                }
            }
        }
    }
}
