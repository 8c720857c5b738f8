package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.Routing
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Routes between points, elevations of points, and the categories routes can have. The routing
 * and elevation hosts are [Configuration.serviceHost] when it is set.
 */
@JvmSuppressWildcards
interface RoutingModule : BaseModule {

    enum class RoutingSource(@JvmField val mRawValue: String) {
        OAC("oac"),
        OSM("osm")
    }

    fun loadRoutes(sources: List<RoutingSource>, query: RoutingQuery): BaseRequest<List<GeoJsonFeatureCollection>>
    fun loadRoutes(sources: List<RoutingSource>, query: RoutingQuery, cachingOptions: CachingOptions?): BaseRequest<List<GeoJsonFeatureCollection>>
    fun loadElevation(locations: List<ApiLocation>): BaseRequest<List<ApiLocation>>
    fun loadElevation(locations: List<ApiLocation>, cachingOptions: CachingOptions?): BaseRequest<List<ApiLocation>>
    fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation>
    fun loadElevation(location: ApiLocation, cachingOptions: CachingOptions?): BaseRequest<ApiLocation>
    fun loadTree(type: OoiType): BaseRequest<CategoryTree>
    fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    companion object {
        /** The routing of a category that names none: hiking at the default speed. */
        val DEFAULT_ROUTING: Routing = Routing.builder().routingProfile("hiking").categoryName("hiking").speed(RoutingSpeed.DEFAULT).build()
    }
}
