/*
 * Builds the paged GET query for avalanche reports, whose only settable parameters are count and
 * startIndex. A Builder starts empty or copies an existing query, and newBlockQuery goes through
 * that copy so a pager can ask for the next block with everything else unchanged. getParameters
 * and fromParameters turn a query into its string map and back, so Jackson can store and restore
 * it.
 */
package com.zendelix.sdk.api.avalanchereport

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * The avalanche reports of the project's regions, a block at a time.
 */
class AvalancheReportQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<AvalancheReportQuery> {

    override fun getCount(): Int = getIntValue("count")

    /**
     * Copies this query through newBuilder and replaces only the window; e.g. count 20 and
     * startIndex 40 keep every other parameter as it was.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): AvalancheReportQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    /** Its JSON form ([fromParameters] reads it back). */
    @JsonValue
    public override fun getParameters(): Map<String, String> = super.getParameters()

    class Builder : GetQueryBuilder<Builder, AvalancheReportQuery> {
        constructor() : super()
        constructor(query: AvalancheReportQuery) : super(query)

        fun count(count: Int): Builder = set("count", count)
        fun startIndex(startIndex: Int): Builder = set("startIndex", startIndex)
        // Sets every entry as a string, so a map read back from JSON restores count and startIndex
        // along with any other entry it holds.
        internal fun parameters(parameters: Map<String, String>): Builder = apply { parameters.forEach { (name, value) -> set(name, value) } }
        override fun build(): AvalancheReportQuery = AvalancheReportQuery(this)
        override fun self(): Builder = this
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        @JsonCreator
        fun fromParameters(parameters: Map<String, String>): AvalancheReportQuery = Builder().parameters(parameters).build()
    }
}
