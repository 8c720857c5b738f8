/*
 * Extends OA with an encrypted data store and a factory method for each API module. Built without
 * a configuration, it reads one from the manifest and throws IllegalArgumentException when none is
 * found. Each module method constructs a new API object from this instance and its configuration.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.avalanchereport.AvalancheReportApi
import com.zendelix.sdk.api.buddybeacon.BuddyBeaconApi
import com.zendelix.sdk.api.category.CategoryApi
import com.zendelix.sdk.api.community.CommunityApi
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.inapppurchase.InAppPurchasesApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.platformdata.PlatformDataApi
import com.zendelix.sdk.api.project.ProjectApi
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.api.util.UtilApi
import com.zendelix.sdk.api.weather.WeatherApi

/**
 * The SDK with all its modules. Creating one is cheap; instances share the data stores and the
 * HTTP cache. A [Configuration] whose request delegate is an [OARequestDelegate] is handed this
 * instance.
 */
public open class OAX @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context)
        ?: throw IllegalArgumentException("Configuration must not be null"),
) : OA(context, configuration) {

    /** Holds secrets (the user's token and password), encrypted. */
    public val encryptedDataStore: DataStore? = EncryptedDataStore(context.applicationContext)

    /**
     * Runs after the superclass and the encrypted store are set up, so the delegate is handed a
     * fully built instance; it is handed each new OAX built with that configuration.
     */
    init {
        (configuration.requestDelegate as? OARequestDelegate)?.setOA(this)
    }

    /** Drops every cached HTTP response. */
    public fun clearCache() {
        // cacheDir is the directory the HTTP cache lives in.
        HttpClientHelper.clearCache(cacheDir)
    }

    /**
     * Every module method here constructs a new object on each call; nothing is kept between
     * calls, so callers may hold one or ask again.
     */
    public fun util(): UtilModule = UtilApi(this, configuration)

    public fun category(): CategoryModule = CategoryApi(this, configuration)
    public fun routing(): RoutingModule = RoutingApi(this, configuration)
    public fun project(): ProjectModule = ProjectApi(this, configuration)
    /**
     * projectX gives the ProjectModuleX view, a superset of what project returns.
     */
    public fun projectX(): ProjectModuleX = ProjectApiX(this, configuration)
    public fun avalancheReport(): AvalancheReportModule = AvalancheReportApi(this, configuration)
    public fun community(): CommunityModule = CommunityApi(this, configuration)
    public fun communityX(): CommunityModuleX = CommunityApiX(this, configuration)
    /**
     * From here on the methods return their API classes directly rather than a module interface.
     */
    public fun search(): SearchApi = SearchApi(this, configuration)
    public fun filterX(): FilterApiX = FilterApiX(this, configuration)
    public fun weather(): WeatherApi = WeatherApi(this, configuration)
    public fun platformData(): PlatformDataApi = PlatformDataApi(this, configuration)
    public fun navigation(): NavigationApi = NavigationApi(this, configuration)
    public fun buddyBeacon(): BuddyBeaconApi = BuddyBeaconApi(this, configuration)
    public fun inAppPurchases(): InAppPurchasesApi = InAppPurchasesApi(this, configuration)
}
