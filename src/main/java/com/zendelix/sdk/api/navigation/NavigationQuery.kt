/*
 * Collects the parameters of a navigation request as strings through the GetQuery builder;
 * newBuilder copies an existing query.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.GetQuery

/** How to turn a route into one to navigate: the sources and profile to snap it with, speed (km/h), language. */
class NavigationQuery private constructor(builder: Builder) : GetQuery(builder) {

    override fun newBuilder(): Builder = Builder(this)

    class Builder : GetQueryBuilder<Builder, NavigationQuery> {
        constructor() : super()
        constructor(query: NavigationQuery) : super(query)

        // Sources are written as their raw values, joined by commas.
        fun sources(sources: Set<RoutingModule.RoutingSource>?): Builder = set("sources", sources?.joinToString(",") { it.mRawValue })
        fun profile(profile: String?): Builder = set("profile", profile)
        // Written with Kotlin's toString, so 5.0 becomes "5.0".
        fun speed(speed: Double?): Builder = set("speed", speed?.toString())
        // Always set, as "true" or "false".
        fun skipSnapToNetwork(skip: Boolean): Builder = set("skipSnapToNetwork", skip.toString())
        fun fallbackLanguageCode(code: String?): Builder = set("fallbackLang", code)
        override fun build(): NavigationQuery = NavigationQuery(this)
        override fun self(): Builder = this
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
