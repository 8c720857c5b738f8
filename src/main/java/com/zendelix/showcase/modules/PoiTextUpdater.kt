/*
 * Rewrites the POI's texts from edited input: the existing texts are copied into a builder, the
 * long text is replaced, and the same string becomes the teaser.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.framework.util.LocationConverter

class PoiTextUpdater(private val editable: Editable) : ((Poi.Builder, Poi) -> Unit) {

    override fun invoke(builder: Poi.Builder, poi: Poi) {
        builder
            .texts(poi.texts.toTextsBuilder()
                .longText(editable.toString())
                .build()
            )
            .teaserText(editable.toString())
    }
}
