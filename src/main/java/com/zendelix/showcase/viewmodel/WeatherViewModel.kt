/*
 * Loads a weather forecast for an object id and reverse-geocodes a location into an address, each
 * as LiveData that starts itself. One forecast source is kept and reused while the id stays the
 * same. A new id stops the old source first. Forecast loads go through the shared `oa` instance,
 * which onCleared cancels together with stopping the forecast source.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.util.LocationConverter.toLocation
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.geo.GeoAddress
import com.zendelix.geocoding.BasicGeocoderSource
import com.zendelix.geocoding.ContextGeocoderSource
import com.zendelix.geocoding.ReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.framework.util.LocationConverter

/**
 * ViewModel for [WeatherForecast] and [GeoAddress].
 *
 */
class WeatherViewModel(application: Application) : AndroidViewModel(application) {
    private val oa: OAX = OAX(application)
    private val geocoder: ReverseGeocoder = ReverseGeocoder.create()
            .add(ContextGeocoderSource(application))
            .add(BasicGeocoderSource())

    private var weatherForecast: OALiveData<WeatherForecast>? = null
    private var ooiDetailedId: String? = null

    fun weatherForecast(id: String): LiveData<WeatherForecast> {
        val weatherForecast = this.weatherForecast
        // Reuse needs both an existing source and a matching id: weatherForecast("a") twice
        // returns one object, and a following weatherForecast("b") replaces it.
        if (weatherForecast != null && id == ooiDetailedId) {
            return weatherForecast
        }
        weatherForecast?.stop()
        ooiDetailedId = id
        this.weatherForecast = object : OALiveData<WeatherForecast>(getApplication(), null) {
            // forceRefresh loads with default caching, while forceLoad passes the UPDATE policy;
            // both post the result through async.
            override fun forceRefresh() {
                oa.weather().loadForecast(id).async { value = it }
            }

            override fun forceLoad() {
                oa.weather().loadForecast(id, CachingOptions.builder()
                        .policy(CachingOptions.Policy.UPDATE).build())
                        .async { value = it }
            }
        }.apply {
            start()
        }
        // The property was assigned just above, so it is non-null at this point.
        return this.weatherForecast!!
    }

    fun getLocationGeoAddress(location: ApiLocation): LiveData<GeoAddress> {
        // Each call builds and starts a new source; this ViewModel keeps no reference to it.
        return object : OALiveData<GeoAddress>(getApplication(), null) {
            // Its own instance, so that cancelling an earlier lookup leaves the forecast loading.
            private val geocoderOa = OAX(getApplication())

            override fun forceRefresh() {
                // A repeated refresh first cancels the lookup still pending on this instance.
                geocoderOa.cancel()
                // The geocoder call is wrapped in block so that its result can be delivered
                // through async like the SDK requests.
                geocoderOa.util().block {
                    geocoder.resolve(location.toLocation())
                }.async { value = it }
            }
        }.apply {
            start()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // This cancels only requests on the shared instance; each address lookup uses its own OAX.
        oa.cancel()
        weatherForecast?.stop()
    }

    fun tryRefresh() {
        weatherForecast?.forceRefresh()
    }

    /**
     * Unlike tryRefresh, this reloads with the UPDATE caching policy.
     */
    fun tryReload() {
        weatherForecast?.forceLoad()
    }
}
