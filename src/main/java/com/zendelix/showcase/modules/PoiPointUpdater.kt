/*
 * Copies the point out of a picked GeoJson geometry into the POI being built.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoiPointUpdater(private val geoJson: GeoJson) : ((Poi.Builder, Poi) -> Unit) {

    override fun invoke(builder: Poi.Builder, /* unused */ poi: Poi) {
        builder.point(geoJson.point)
    }

}
