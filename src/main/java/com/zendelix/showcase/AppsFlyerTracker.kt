/*
 * initialize stores the application only after the SDK has been initialized and started. Every
 * later call checks that stored application, so the field doubles as the switch between an active
 * and an inactive tracker. Sign-up and the two purchase kinds become in-app events with fixed
 * parameter maps.
 */
package com.zendelix.showcase

import android.app.Application
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.zendelix.showcase.framework.ResourceUtils

/**
 * Install attribution and conversion events through AppsFlyer. It runs only when the app
 * configures a dev key (string resource "appsflyer__dev_key"); without one every call does
 * nothing.
 */
object AppsFlyerTracker {

    private var application: Application? = null

    @JvmStatic
    fun initialize(application: Application) {
        val keyId = ResourceUtils.id(application, "appsflyer__dev_key", "string")
        // A zero resource id is treated as no key. Both that case and an empty key string end
        // initialize before the SDK is touched, which leaves application null.
        val devKey = if (keyId != 0) application.getString(keyId) else ""
        if (devKey.isEmpty()) return
        AppsFlyerLib.getInstance().init(devKey, null, application)
        AppsFlyerLib.getInstance().start(application)
        this.application = application
    }

    @JvmStatic
    fun setAnalyticsEnabled(enabled: Boolean) {
        // stop takes true to halt tracking, so enabling passes false. Before a successful
        // initialize this call does nothing.
        application?.let { AppsFlyerLib.getInstance().stop(!enabled, it) }
    }

    @JvmStatic
    fun userSignUp(signUpMethod: String) =
        logEvent(AFInAppEventType.COMPLETE_REGISTRATION, mapOf(AFInAppEventParameterName.REGISTRATION_METHOD to signUpMethod))

    @JvmStatic
    fun logEcommercePurchase(price: String?, currencyCode: String?) = logPurchase("pro", price, currencyCode)

    @JvmStatic
    fun logEcommercePurchaseProPlus(price: String?, currencyCode: String?) = logPurchase("proplus", price, currencyCode)

    /**
     * The two purchases differ only in content type, "pro" or "proplus". A null price or currency
     * is sent as an empty string rather than left out.
     */
    private fun logPurchase(contentType: String, price: String?, currencyCode: String?) = logEvent(
        AFInAppEventType.PURCHASE, mapOf(
            AFInAppEventParameterName.CONTENT_TYPE to contentType,
            AFInAppEventParameterName.REVENUE to price.orEmpty(),
            AFInAppEventParameterName.CURRENCY to currencyCode.orEmpty()
        )
    )

    private fun logEvent(name: String, values: Map<String, Any>) {
        application?.let { AppsFlyerLib.getInstance().logEvent(it, name, values) }
    }
}
