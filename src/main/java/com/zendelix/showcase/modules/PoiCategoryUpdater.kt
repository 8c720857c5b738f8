/*
 * Sets the POI's category to the first entry of a picker selection, cast to Category.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoiCategoryUpdater(private val categories: List<*>) : ((Poi.Builder, Poi) -> Unit) {

    override fun invoke(builder: Poi.Builder, /* unused */ poi: Poi) {
        builder.category(categories[0] as Category)
    }
}
