package com.zendelix.sdk.api.navigation

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.chain
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import okhttp3.Request

/**
 * A route prepared for navigation by the routing host ([Configuration.serviceHost]): the line with
 * its crossings (point features announcing the turn) and its length and duration in the meta.
 */
class NavigationApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration) {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

    private fun uri(query: NavigationQuery) = query.appendAsParams(
        getBaseUriBuilder(false).authority(configuration.serviceHost ?: "routing-service.example")
            .removePath("api").removePath("v2").appendPath("navigation"))

    private fun load(request: Request): BaseRequest<GeoJsonFeatureCollection> = RequestFactory.createSingleResultRequest(createBaseRequest(
        request, object : TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {}, null))

    /** The route of the object with this id; one made on this device (a local id, unknown to the host) is sent as its path's line. */
    fun loadNavigationGeoJson(id: String, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> =
        if (SyncUtils.isLocalId(id)) oa.contents().loadOoi(id).chain { loadNavigationGeoJson((if (it is Tour) it.path else (it as Track).path).asGeoJson(), query) }
        else load(createHttpGet(uri(query).appendPath(id)))

    /** The route of this geometry (a line, or a collection holding one). */
    fun loadNavigationGeoJson(geoJson: GeoJson, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> =
        load(createHttpPost(uri(query), ObjectMappers.getSharedMapper().valueToTree<JsonNode>(geoJson)))
}
