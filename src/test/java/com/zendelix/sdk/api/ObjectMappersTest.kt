/*
 * Parses one JSON answer twice with JacksonObjectParser. With the default validation, entries
 * whose id is missing or empty are dropped, leaving ids 7 and 9, while totalCount stays 4. Passing
 * false keeps all four entries, including the one with an unknown field.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import org.junit.Assert.assertEquals
import org.junit.Test

class ObjectMappersTest {

    private val json = """{"answer": {"contents": [{"id": "7"}, {"id": ""}, {"meta": {}}, {"id": "9", "unknown": 1}], "totalCount": 4}}"""

    @Test
    fun answersDropObjectsWithoutIdsOnlyWhenValidated() {
        val type = object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {}
        val validated = JacksonObjectParser(type).parse(json.byteInputStream())!!.get().single()
        assertEquals(listOf("7", "9"), validated.ids)
        assertEquals(4, validated.totalCount)
        assertEquals(4, JacksonObjectParser(type, false).parse(json.byteInputStream())!!.get().single().contents.size)
    }
}
