/*
 * Builds a GET for weather/forecast/{id} from the base URI builder and unwraps the single
 * WeatherForecast in its response.
 */
package com.zendelix.sdk.api.weather

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.weather.WeatherForecast

/** The weather forecast at an object's place (`weather/forecast/{id}`). */
class WeatherApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration) {

    /**
     * Builds a fresh options object each time the property is read, with maxStale 60 * 60 = 3600
     * and the UPDATE_BACKGROUND policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(60 * 60).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    @JvmOverloads
    fun loadForecast(id: String, cachingOptions: CachingOptions? = null): BaseRequest<WeatherForecast> =
        RequestFactory.createSingleResultRequest(createBaseRequest(
            createHttpGet(getBaseUriBuilder().appendPath("weather").appendPath("forecast").appendPath(id)),
            object : TypeReference<Response<WeatherForecast, WeatherForecast>>() {}, cachingOptions))
}
