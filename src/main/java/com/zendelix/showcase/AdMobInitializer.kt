package com.zendelix.showcase

import android.app.Application
import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.zendelix.showcase.framework.AdViewHelper
import com.zendelix.showcase.framework.ResourceUtils

object AdMobInitializer {

    /**
     * Initializes the AdMob sdk using the app configuration.
     */
    @JvmStatic
    fun initialize(application: Application) {
        appId(application)?.let { appId -> MobileAds.initialize(application, appId) }
    }

    /**
     * Returns the AdMob app id from the app configuration if the AdMob config is enabled, or null.
     */
    fun appId(context: Context): String? {
        val enabledId = ResourceUtils.id(context, "firebase__admob__enabled", "bool")
        val appId = ResourceUtils.id(context, "firebase__admob__app_id", "string")
        // A zero id is treated as a missing resource, so AdMob counts as enabled only when both
        // resources exist and the flag is true.
        if (enabledId != 0 && appId != 0 && context.resources.getBoolean(enabledId))
            // An empty id yields null, so initialization is skipped.
            return context.resources.getString(appId).takeIf { it.isNotEmpty() }

        return null
    }

    /**
     * Returns the configured banner ids for the given banner type, or null if AdMob is not
     * configured or no ids are set.
     */
    fun bannerId(context: Context, bannerType: AdViewHelper.BannerType): Array<String>? {
        val firebaseConfigName = when (bannerType) {
            // Both external banner types share one id list.
            AdViewHelper.BannerType.EXTERNAL, AdViewHelper.BannerType.EXTERNAL_SMALL -> "firebase__admob__banner_id_external"
            AdViewHelper.BannerType.ZENDELIX_INTERNAL -> "firebase__admob__banner_id_internal"
            AdViewHelper.BannerType.DISCOVER -> "firebase__admob__banner_id_discover"
        }

        // Banner ids are returned only while the app id check passes, so disabling AdMob also
        // suppresses banners.
        if (appId(context) != null) {
            val bannersId = ResourceUtils.id(context, firebaseConfigName, "array")
            if (bannersId != 0)
                // An empty array also yields null.
                return context.resources.getStringArray(bannersId).takeIf { it.isNotEmpty() }
        }

        return null
    }
}
