/*
 * Reads an InputStream into a T using a Jackson reader for the given TypeReference. It uses the
 * shared validating mapper unless validate is false.
 */
package com.zendelix.sdk.api.coroutine

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import java.io.IOException
import java.io.InputStream

class JacksonObjectParser<T> @JvmOverloads constructor(
    private val type: TypeReference<T>,
    private val validate: Boolean = true
) : ObjectParser<T> {

    override fun parse(stream: InputStream?): T? {
        if (stream == null) {
            return null
        }

        val mapper = if (validate) {
            ObjectMappers.getSharedValidatingMapper()
        } else {
            ObjectMappers.getSharedMapper()
        }
        val objectReader = mapper.readerFor(type)

        val response = objectReader.readValue<T>(stream)

        // The stream is closed only after readValue returns. A null stream yields null without
        // touching a mapper, and a close failure is printed, not thrown.
        closeStream(stream)

        return response
    }

    private fun closeStream(stream: InputStream?) {
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
