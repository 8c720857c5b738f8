/*
 * Builds an address from the coordinates passed to the builder factory plus chained setters, each
 * returning the same builder. build then copies the current values into read-only properties, and
 * title picks one display line from them.
 */
package com.zendelix.geo

import android.location.Location

/**
 * A reverse geocoded address. Parts the geocoder did not find are empty or null.
 */
class GeoAddress private constructor(builder: Builder) {
    /**
     * Values are copied at construction, so later builder calls do not change an address already
     * built.
     */
    val latitude = builder.latitude
    val longitude = builder.longitude
    val name = builder.name
    val country = builder.country
    val state = builder.state
    val county = builder.county
    val postcode = builder.postcode
    val city = builder.city
    val road = builder.road
    val houseNumber = builder.houseNumber

    /** An address that holds only the location's coordinates. */
    constructor(location: Location) : this(builder(location.latitude, location.longitude))

    /** The name, else road and house number, else the city; null when all are empty. */
    fun title(): String? = name?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(road, houseNumber).joinToString(" ").trim().takeIf { it.isNotEmpty() }
        ?: city?.takeIf { it.isNotBlank() }

    /**
     * The constructor is internal, so code outside the module gets a builder only through
     * builder().
     */
    class Builder internal constructor(internal val latitude: Double, internal val longitude: Double) {
        internal var name: String? = null
        internal var country: String? = null
        internal var state: String? = null
        internal var county: String? = null
        internal var postcode: String? = null
        internal var city: String? = null
        internal var road: String? = null
        internal var houseNumber: String? = null

        /**
         * Each setter overwrites the previous value, and null clears that part.
         */
        fun name(value: String?) = apply { name = value }
        fun country(value: String?) = apply { country = value }
        fun state(value: String?) = apply { state = value }
        fun county(value: String?) = apply { county = value }
        fun postcode(value: String?) = apply { postcode = value }
        fun city(value: String?) = apply { city = value }
        fun road(value: String?) = apply { road = value }
        fun houseNumber(value: String?) = apply { houseNumber = value }
        /**
         * Can be called again, and each call gives a new address from the builder's current
         * values.
         */
        fun build() = GeoAddress(this)
    }

    companion object {
        @JvmStatic
        fun builder(latitude: Double, longitude: Double) = Builder(latitude, longitude)
    }
}
