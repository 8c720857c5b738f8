/*
 * Holds an optional bounding box for a regions search; the builder keeps it until build, and the
 * box may stay null.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.objects.BoundingBox

/** The regions that lie in a bounding box. */
class RegionsQuery private constructor(val boundingBox: BoundingBox?) {

    class Builder {
        private var boundingBox: BoundingBox? = null
        fun boundingBox(boundingBox: BoundingBox?): Builder = apply { this.boundingBox = boundingBox }
        fun build(): RegionsQuery = RegionsQuery(boundingBox)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
