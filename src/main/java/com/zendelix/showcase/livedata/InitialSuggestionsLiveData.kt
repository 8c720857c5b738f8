/*
 * Builds one suggestion list from two sources: the current user's regions and a reverse-geocoded
 * address of the device location. The user source is registered only when REGION is requested. It
 * fills the primary-region list and the assigned-region list, whose titles come from an
 * asynchronous region snippet load. The location source fills the location list. Every update
 * publishes the three lists joined in a fixed order: user regions, then primary region, then
 * location suggestions. A generation counter drops snippet results that a newer user emission has
 * superseded.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OAMediatorLiveData
import com.zendelix.showcase.framework.util.LocationConverter.toLocation
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import android.app.Application
import com.zendelix.geo.GeoAddress
import com.zendelix.geocoding.BasicGeocoderSource
import com.zendelix.geocoding.ContextGeocoderSource
import com.zendelix.geocoding.ReverseGeocoder
import com.zendelix.location.FastLocationLiveData
import com.zendelix.mountnpass.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.Suggestion.Type
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.util.LocationConverter

/**
 * Wraps several suggestion sources to provide an initial list:
 * - The user's assigned regions, if available
 * - A reverse geocoded address of the user's current location, if available
 *
 * Set [includingSuggestionTypes] to e.g. list only region suggestions.
 */
class InitialSuggestionsLiveData(
    application: Application,
    includeUserLocation: Boolean = false,
    includingSuggestionTypes: List<Type> = Type.values().toList()
) : OAMediatorLiveData<List<Suggestion>>(application) {

    /**
     * Holds one entry per loaded region snippet, and its ids are compared against the user's
     * region ids to detect a change.
     */
    private val userSuggestions = mutableListOf<OoiSuggestion>()
    /**
     * Holds at most one entry, and its id is compared with the user's primary region id.
     */
    private val userPrimaryRegionSuggestion = mutableListOf<OoiSuggestion>()
    /**
     * Filled only by the geocoder callback. While it is non-empty, later location updates start no
     * new geocoding.
     */
    private val locationSuggestions = mutableListOf<Suggestion>()

    /**
     * True from the start of a geocoding request until its callback runs, so overlapping location
     * updates do not start a second request.
     */
    private var loading = false

    /**
     * Incremented whenever the user's regions change, so only the latest snippet load is applied.
     */
    private var regionLoadGeneration = 0

    init {
        if (includingSuggestionTypes.contains(Type.REGION)) {
            addSource(UserRepositoryLiveData.getInstance(application)) { user ->
                if (user == null) {
                    // A null user clears both region lists, leaving only the location suggestions
                    // published.
                    userSuggestions.clear()
                    // Bumping the generation makes any snippet load still in flight discard its
                    // result instead of restoring regions after the user is gone.
                    regionLoadGeneration++
                    userPrimaryRegionSuggestion.clear()
                    value = userSuggestions + userPrimaryRegionSuggestion + locationSuggestions
                    return@addSource
                }

                val suggestionsByUserPrimaryRegionId = userPrimaryRegionSuggestion.firstOrNull()?.id
                // If the cached primary id differs from the user's, the list is rebuilt. When the
                // user has no primary region, the list stays empty.
                if (suggestionsByUserPrimaryRegionId != user.primaryRegion?.id) {
                    userPrimaryRegionSuggestion.clear()
                    user.primaryRegion?.let { primaryRegion ->
                        userPrimaryRegionSuggestion += OoiSuggestion.builder()
                            .type(Type.REGION)
                            .id(primaryRegion.id)
                            .title(primaryRegion.title)
                            .build()
                    }
                    value = userSuggestions + userPrimaryRegionSuggestion + locationSuggestions
                }

                // This is an order-sensitive list comparison, and a null region list never equals
                // a list. A user whose regions are null therefore takes this branch on every
                // emission, clearing the list and bumping the generation.
                val allUserRegionIds = user.regions?.map { it.id }
                val allSuggestionsRegionIds = userSuggestions.map { it.id }
                if (allUserRegionIds != allSuggestionsRegionIds) {
                    userSuggestions.clear()
                    // The captured value lets the callback recognise that a later emission has
                    // started a newer load.
                    val generation = ++regionLoadGeneration
                    // Publishes right away with the region list emptied, so outdated regions
                    // disappear while the snippets load.
                    value = userSuggestions + userPrimaryRegionSuggestion + locationSuggestions

                    user.regions?.let { regions ->
                        oa
                            .contents()
                            .loadRegionSnippets(regions.map { it.id })
                            .async(object : ResultListener<List<RegionSnippet>> {
                                override fun onResult(regions: List<RegionSnippet>?) {
                                    // This is a superseded load, so its result is ignored.
                                    if (generation != regionLoadGeneration) return
                                    userSuggestions.clear()
                                    // Ids come from the returned snippets. If fewer or reordered
                                    // snippets come back, the next user emission sees a mismatch
                                    // and loads again.
                                    regions?.forEach { region ->
                                        userSuggestions += OoiSuggestion.builder()
                                            .type(Type.REGION)
                                            .id(region.id)
                                            .title(region.title)
                                            .build()
                                    }
                                    value = userSuggestions + userPrimaryRegionSuggestion + locationSuggestions
                                }
                            })
                    }
                }
            }
        }

        // If the location lies outside the map area, the map area's center is geocoded instead.
        addSource(FastLocationLiveData.getInstance(application)) { locationLiveData ->

            if (locationSuggestions.isEmpty() && !loading && locationLiveData != null) {

                val mapAreaBoundingBox = OAApplication.getMapArea(application)?.boundingBox
                val mapAreaCenter = OAApplication.getMapArea(application)?.center

                // The map area's center is geocoded only when a bounding box exists, the location
                // lies outside it and a center exists. In every other case, including no map area,
                // the real location is used.
                val locationInBoundingBox = if (mapAreaBoundingBox != null && !mapAreaBoundingBox.contains(
                        locationLiveData.toApiLocation()
                    ) && mapAreaCenter != null
                ) {
                    mapAreaCenter.toLocation()
                } else {
                    locationLiveData
                }

                // Reverse geocode in the background
                loading = true
                val geocoder = ReverseGeocoder.create()
                    .add(ContextGeocoderSource(application))
                    .add(BasicGeocoderSource())

                // The geocoder call is wrapped in a block request, and its address arrives through
                // the listener.
                oa
                    .util()
                    .block<GeoAddress?> {
                        geocoder.resolve(locationInBoundingBox)
                    }.async(object : ResultListener<GeoAddress> {
                        override fun onResult(geoAddress: GeoAddress?) {
                            // The list is rebuilt from scratch and loading is reset. If the
                            // address is null and no location entry is added, the list stays empty
                            // and the next location update retries.
                            locationSuggestions.clear()
                            loading = false

                            // Adds up to three entries, in the order state, county, city, and
                            // skips null or empty parts.
                            if (geoAddress != null && includingSuggestionTypes.contains(Type.SEARCH)) {
                                geoAddress.state?.takeIf { it.isNotEmpty() }?.let {
                                    locationSuggestions += SearchSuggestion.builder().title(it).build()
                                }
                                geoAddress.county?.takeIf { it.isNotEmpty() }?.let {
                                    locationSuggestions += SearchSuggestion.builder().title(it).build()
                                }
                                geoAddress.city?.takeIf { it.isNotEmpty() }?.let {
                                    locationSuggestions += SearchSuggestion.builder().title(it).build()
                                }
                            }

                            if (includeUserLocation && includingSuggestionTypes.contains(Type.LOCATION)) {
                                // Tests the original location, not the geocoded point. The
                                // current-location entry is added only when there is no bounding
                                // box or the location lies inside it.
                                if (!(mapAreaBoundingBox != null && !mapAreaBoundingBox.contains(
                                        locationLiveData.toApiLocation()
                                    ))
                                ) {
                                    val title = application.resources.getString(R.string.current_location)
                                    val point = ApiLocation.builder()
                                        .latitude(locationLiveData.latitude)
                                        .longitude(locationLiveData.longitude)
                                        .build()
                                    locationSuggestions += LocationSuggestion.builder()
                                        .title(title)
                                        .point(point)
                                        .subtitle(locationLiveData.longitude.toString() + ", " + locationLiveData.latitude.toString())
                                        .build()
                                }
                            }

                            value = userSuggestions + userPrimaryRegionSuggestion + locationSuggestions
                        }
                    })
            }
        }
    }

}
