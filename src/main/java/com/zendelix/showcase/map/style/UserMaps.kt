package com.zendelix.showcase.map.style

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.map.PayFeature

/**
 * The maps the project offers, seen with the rights of the given user (null: nobody logged in).
 */
class UserMaps(private val user: User?, private val configuration: MapConfiguration) {

    val baseMaps: List<BaseMap>
        get() = configuration.baseMaps.orEmpty()

    private val isProUser: Boolean
        get() = user?.membership?.isProUser == true

    fun getBaseMap(name: String): BaseMap? = baseMaps.firstOrNull { it.name == name }

    /**
     * A pro feature needs a pro user. A pay feature needs a purchase, which no one here has made,
     * so it stays closed.
     */
    @JvmOverloads
    fun hasAccess(proFeature: Boolean, payFeature: PayFeature? = null): Boolean =
        (!proFeature || isProUser) && payFeature == null

    /**
     * The project's own entry for the pay feature of the same name, or the given one.
     */
    fun resolvePayFeature(payFeature: PayFeature?): PayFeature? =
        payFeature?.let { feature -> configuration.payFeatures?.firstOrNull { it.name == feature.name } ?: feature }

    /**
     * The map selected in the map layer settings, or null when the user may open none.
     */
    fun getMapStyle(context: Context): MapStyle? {
        val settings = MapLayerSettings.from(context)
        val baseMap = settings.getSelectedBaseMap(this) ?: return null
        return MapStyle(baseMap, settings.getSelectedBaseMapStyle(this), settings.getSelectedOverlays(this).map { it.overlayName })
    }
}
