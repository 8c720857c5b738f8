/*
 * Adds to ProjectModule the portal's web pages, the project's CMS settings, its map configuration
 * and the URL of a 3D flight.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.sdk.objects.project.map.MapConfiguration

/**
 * The project's portal pages, settings, map configuration and 3D flights.
 */
interface ProjectModuleX : ProjectModule {

    enum class PortalPage {
        COMMUNITY,
        IMPRINT,
        PRIVACY,
        TERMS_AND_CONDITIONS,
        MAP_COPYRIGHT,
        IMAGE_HANDLING,
        CUSTOMER_INFORMATION,
        RIGHT_OF_REVOCATION,
        TERMS_OF_PAYMENT
    }

    /**
     * Returned at once as a String, unlike the other members, which are requests to run.
     */
    fun portalPageUrl(page: PortalPage): String
    fun cmsProjectSettings(): BaseRequest<CmsProjectSettings>
    fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration>
    fun flight3DUrl(id: String, virtualReality: Boolean): BaseRequest<String>
}
