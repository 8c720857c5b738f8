/*
 * Builds a suggestion GET query whose parameters live in the GetQuery base under q, types, count,
 * location and radius, and reads some of them back as typed properties. The location is stored as
 * one "lat,lon" string, which latitude and longitude split again. The parameter map is also the
 * JSON form. fromParameters rebuilds a query by setting each entry through the builder.
 */
package com.zendelix.sdk.api.search

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.UriBuilder

/**
 * Suggestions for the text typed so far, of the given types, nearest first around a location.
 */
class SuggestQuery private constructor(builder: Builder) : GetQuery(builder) {

    val query: String? get() = getStringValue("q")

    val types: Set<Suggestion.Type>?
        get() = getStringValue("types")?.let { getTypedValuesSet("types") { raw -> Suggestion.Type.values().firstOrNull { it.rawValue() == raw } }.filterNotNull().toSet() }

    val latitude: Double? get() = getStringValue("location")?.substringBefore(',')?.toDouble()
    val longitude: Double? get() = getStringValue("location")?.substringAfter(',')?.toDouble()

    override fun newBuilder(): Builder = Builder(this)

    /** Its JSON form ([fromParameters] reads it back). */
    @JsonValue
    public override fun getParameters(): Map<String, String> = super.getParameters()

    class Builder : GetQueryBuilder<Builder, SuggestQuery> {
        constructor() : super()
        constructor(query: SuggestQuery) : super(query)

        fun query(query: String?): Builder = set("q", query)
        fun types(types: Set<Suggestion.Type>?): Builder = set("types", types, UriBuilder.StringConverter { it.rawValue() })
        fun count(count: Int): Builder = set("count", count)
        // The string template formats each Double with toString, so (47.5, 11.25) is stored as
        // "47.5,11.25".
        fun location(latitude: Double, longitude: Double): Builder = set("location", "$latitude,$longitude")
        fun radius(meters: Int): Builder = set("radius", meters)
        internal fun parameters(parameters: Map<String, String>): Builder = apply { parameters.forEach { (name, value) -> set(name, value) } }
        override fun build(): SuggestQuery = SuggestQuery(this)
        override fun self(): Builder = this
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        @JsonCreator
        fun fromParameters(parameters: Map<String, String>): SuggestQuery = Builder().parameters(parameters).build()

        /** The type's name in the API ("skiresort" for SKIRESORT). */
        private fun Suggestion.Type.rawValue(): String = name.lowercase()
    }
}
