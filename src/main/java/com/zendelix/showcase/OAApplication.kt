/*
 * Runs once per process at start-up. The `:sync` and `:lost` processes return at once, so none of
 * the set-up below happens there. In other processes it configures the shared SDK configuration,
 * the repository manager, analytics (only when a resource flag allows it) and ads, in that order.
 * The companion's static getters reach this instance through any context's `applicationContext`,
 * and `getMapArea` builds the region from a string resource.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.zendelix.mountnpass.R
import com.zendelix.sdk.ManifestReader
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.community.TokenRequestDelegate
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.ProcessUtils
import okhttp3.Request

/**
 * Sets up the SDK (the manifest's configuration, whose API requests carry the user's token), the
 * user's repositories, analytics and crash reports with the stored consent, and ads. The `:sync`
 * and `:lost` processes only run their services and skip all of it.
 */
class OAApplication : Application() {

    /**
     * Stays null in release builds and in the `:sync` and `:lost` processes, because `onCreate`
     * returns before setting it there.
     */
    private var developerSettings: DeveloperSettings? = null

    private val appState = AppState()

    override fun onCreate() {
        super.onCreate()
        // Returning here also leaves `OA.sharedConfiguration` unset by this method in those
        // processes.
        if (ProcessUtils.isInSyncProcess(this) || ProcessUtils.isInLostProcess(this)) {
            return
        }
        // `and` binds tighter than `!=`, so this reads `(flags and FLAG_DEBUGGABLE) != 0`.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            developerSettings = DeveloperSettings(this)
        }
        // When the manifest yields no configuration, the shared configuration is left as it was.
        ManifestReader.getConfiguration(this)?.let { configuration ->
            val apiServer = configuration.apiServer.value
            // The predicate compares each request's authority with the configured API server
            // value. For example, an https URL on port 443 gives just "host", while port 8443
            // gives "host:8443".
            OA.sharedConfiguration = configuration.newBuilder()
                .requestDelegate(TokenRequestDelegate(Network) { request -> request.url.authority() == apiServer })
                .build()
        }
        // The returned instance is not kept; only the call's effects matter here.
        RepositoryManager.instance(this)
        if (resources.getBoolean(R.bool.firebase__enabled)) {
            AppAnalytics.initialize(this)
        }
        AdMobInitializer.initialize(this)
    }

    /** The app's region (res: project_region_bounds). */
    class MapArea(val boundingBox: BoundingBox, val center: ApiLocation)

    /**
     * Forwards every request unchanged, with the same caching options, to the handler; it is the
     * inner delegate given to `TokenRequestDelegate`.
     */
    private object Network : RequestDelegate {
        override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions) =
            requestHandler.request(request, cachingOptions)
    }

    companion object {

        /**
         * Leaves out the port when it is the scheme's default, e.g. 80 for http and 443 for https.
         */
        private fun okhttp3.HttpUrl.authority() = if (port == okhttp3.HttpUrl.defaultPort(scheme)) host else "$host:$port"

        /** Null unless the build is debuggable. */
        @JvmStatic
        fun getDeveloperSettings(context: Context?): DeveloperSettings? =
            (context?.applicationContext as? OAApplication)?.developerSettings

        /**
         * Null when the context is null or its application context is not an `OAApplication`.
         */
        @JvmStatic
        fun getAppState(context: Context?): AppState? = (context?.applicationContext as? OAApplication)?.appState

        @JvmStatic
        fun getMapArea(context: Context): MapArea? {
            // The resource must hold at least four numeric strings. Fewer than four throws an
            // index error, and a non-number throws `NumberFormatException`. The first four values
            // go to `BoundingBox` in the resource's order.
            val bounds = context.resources.getStringArray(R.array.project_region_bounds).map { it.toDouble() }
            val box = BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3])
            return MapArea(box, box.center)
        }
    }
}
