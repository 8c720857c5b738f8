/*
 * Wraps Firebase Analytics and Firebase Dynamic Links behind static calls that the rest of the app
 * can use from Kotlin or Java. initialize must run first: it starts the default Firebase app,
 * stores both instances and records the font scale as a user property. Until then every other
 * method does nothing, because each one reaches Firebase through a nullable reference with a safe
 * call. Most methods fill a Bundle with string parameters and log one named event, and a few log a
 * second event as well. The dynamic link methods read the pending link from the activity's intent
 * and either pass it on as a new intent or only log that it was dropped.
 */
package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.Logger

object FirebaseAppAnalytics {

    /**
     * Stays null until initialize runs, so events logged earlier are skipped instead of throwing.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var firebaseDynamicLinks: FirebaseDynamicLinks? = null

    @JvmStatic
    fun initialize(application: Application) {
        // Initialize the default Firebase app
        FirebaseApp.initializeApp(application.applicationContext)
        firebaseAnalytics = FirebaseAnalytics.getInstance(application)
        firebaseDynamicLinks = FirebaseDynamicLinks.getInstance()

        // Font scale is reported as a percentage, e.g. 1.15 -> "115"
        val scale = Settings.System.getFloat(application.contentResolver, Settings.System.FONT_SCALE, 1f) * 100f
        // The setting falls back to 1f when it is missing, which gives "100". toInt truncates, so
        // a product such as 112.5 is reported as "112".
        firebaseAnalytics?.setUserProperty(FirebaseAppAnalyticsUserProperty.FontScaleFactor.userProperty, scale.toInt().toString())
    }

    @JvmStatic
    fun setAnalyticsEnabled(isEnabled: Boolean) {
        // Does nothing if initialize has not yet run.
        firebaseAnalytics?.setAnalyticsCollectionEnabled(isEnabled)
    }

    /**
     * The listener is tied to the activity, so its lifecycle controls the callback, and linkData
     * is null when the intent carries no link.
     */
    @JvmStatic
    fun handleDynamicLink(activity: MainActivity) {
        // Check for dynamic link
        firebaseDynamicLinks?.getDynamicLink(activity.intent)
            ?.addOnSuccessListener(activity) { linkData ->
                if (linkData != null) {
                    // Sends the link back through onNewIntent, so a deep link goes down the same
                    // path as an intent delivered to the activity.
                    activity.onNewIntent(IntentFactory.createLinkIntent(activity, linkData.link))
                }
            }
    }

    /**
     * Registers only the logging listener, so the link data never reaches the activity.
     */
    @JvmStatic
    fun dropDynamicLink(activity: MainActivity) {
        // Consume a pending dynamic link without handling it
        firebaseDynamicLinks?.getDynamicLink(activity.intent)
            ?.addOnSuccessListener(activity, DroppedLinkLogger)
    }

    /**
     * One shared listener for every call to dropDynamicLink, and it logs a fixed debug message
     * only when link data was present.
     */
    private object DroppedLinkLogger : OnSuccessListener<PendingDynamicLinkData> {
        override fun onSuccess(linkData: PendingDynamicLinkData?) {
            if (linkData != null) logDroppedLink(linkData)
        }
        private fun logDroppedLink(linkData: PendingDynamicLinkData) {
            Logger.debug("FirebaseAppAnalytics", "Dropped dynamic link data")
        }
    }

    @JvmStatic
    fun setScreenName(screenName: String?, fragment: Fragment?) {
        // A null fragment, or a context that is not an Activity, leaves the screen name unset.
        val activity = fragment?.context as? Activity
        if (activity != null) {
            // The screen class name may be null when AppAnalytics has no mapping for the fragment.
            firebaseAnalytics?.setCurrentScreen(activity, screenName, AppAnalytics.getScreenClass(fragment)?.screenClassName)
        }
    }

    @JvmStatic
    fun fullTextSearch(keyword: String?, suggestion: String?) {
        // Null keyword or suggestion becomes an empty string, so both parameters are always sent
        // with a string value.
        firebaseAnalytics?.logEvent("view_search_results", Bundle().apply {
            putString("search_term", keyword ?: "")
            putString("item_name", suggestion ?: "")
        })
    }

    @JvmStatic
    fun openSearchSuggestion(keyword: String?, suggestion: String?) {
        // Takes the same parameters as fullTextSearch but uses a different event name.
        firebaseAnalytics?.logEvent("search", Bundle().apply {
            putString("search_term", keyword ?: "")
            putString("item_name", suggestion ?: "")
        })
    }

    @JvmStatic
    fun aroundHere(title: String?) {
        firebaseAnalytics?.logEvent("search_around_here", Bundle().apply {
            putString("search_term", title ?: "")
        })
    }

    @JvmStatic
    fun userLogin(signUpMethod: String) {
        firebaseAnalytics?.logEvent("login", Bundle().apply {
            putString("method", signUpMethod)
        })
    }

    @JvmStatic
    fun userSignUp(signUpMethod: String) {
        firebaseAnalytics?.logEvent("sign_up", Bundle().apply {
            putString("method", signUpMethod)
        })
    }

    @JvmStatic
    fun beginCheckout(type: String, id: String) {
        firebaseAnalytics?.logEvent("begin_checkout", Bundle().apply {
            putString("item_category", type)
            putString("item_id", id)
        })
    }

    @JvmStatic
    fun ecommercePurchasePro(price: String?, currencyCode: String?) {
        // Unlike the search events, null currency or price is passed to putString as it is, with
        // no empty-string fallback.
        firebaseAnalytics?.logEvent("ecommerce_purchase_pro", Bundle().apply {
            putString("currency", currencyCode)
            putString("price", price)
        })
    }

    @JvmStatic
    fun ecommercePurchaseProPlus(price: String?, currencyCode: String?) {
        firebaseAnalytics?.logEvent("ecommerce_purchase_proplus", Bundle().apply {
            putString("currency", currencyCode)
            putString("price", price)
        })
    }

    @JvmStatic
    fun ecommercePurchaseTour(id: String, price: String?, currencyCode: String?) {
        firebaseAnalytics?.logEvent("ecommerce_purchase_tour", Bundle().apply {
            putString("item_id", id)
            putString("currency", currencyCode)
            putString("price", price)
        })
    }

    @JvmStatic
    fun ecommercePurchaseBook(id: String, price: String?, currencyCode: String?) {
        firebaseAnalytics?.logEvent("ecommerce_purchase_book", Bundle().apply {
            putString("item_id", id)
            putString("currency", currencyCode)
            putString("price", price)
        })
    }

    @JvmStatic
    fun viewDetailPage(type: String, categoryId: String?, id: String, name: String) {
        // The three detail-page events share one parameter layout and differ only in event name,
        // and only categoryId may be null.
        firebaseAnalytics?.logEvent("view_item", Bundle().apply {
            putString("item_category", categoryId)
            putString("item_id", id)
            putString("item_name", name)
            putString("content_type", type)
        })
    }

    @JvmStatic
    fun viewUnownedPremiumDetailPage(type: String, categoryId: String?, id: String, name: String) {
        firebaseAnalytics?.logEvent("view_item_premium_unowned", Bundle().apply {
            putString("item_category", categoryId)
            putString("item_id", id)
            putString("item_name", name)
            putString("content_type", type)
        })
    }

    @JvmStatic
    fun viewOwnedPremiumDetailPage(type: String, categoryId: String?, id: String, name: String) {
        firebaseAnalytics?.logEvent("view_item_premium_owned", Bundle().apply {
            putString("item_category", categoryId)
            putString("item_id", id)
            putString("item_name", name)
            putString("content_type", type)
        })
    }

    @JvmStatic
    fun viewPrintItem(category: String?, url: String?) {
        firebaseAnalytics?.logEvent("select_content", Bundle().apply {
            putString("item_category", category)
            // The URL is sent under the item_name key.
            putString("item_name", url)
        })
    }

    @JvmStatic
    fun appOpen(level: Int?, orientation: String) {
        firebaseAnalytics?.logEvent("app_open", Bundle().apply {
            // A null level is sent as "-1", the same encoding the navigation events use.
            putString("level", level?.toString() ?: "-1")
        })
        // The orientation string itself becomes the name of a second event with no parameters, so
        // each call logs two events.
        firebaseAnalytics?.logEvent(orientation, null)
    }

    @JvmStatic
    fun userTriedSkylineWithoutProMembership() {
        firebaseAnalytics?.logEvent("skyline_wanted_but_not_owned", null)
    }

    @JvmStatic
    fun proBannerImpression(type: AppAnalytics.ProImpression) {
        // For an impressionType of "detail" this logs "pro_banner_impression_detail" and then the
        // generic "pro_banner_impression", so each call gives both a per-type count and a total
        // count.
        firebaseAnalytics?.logEvent("pro_banner_impression_${type.impressionType}", null)
        firebaseAnalytics?.logEvent("pro_banner_impression", null)
    }

    @JvmStatic
    fun proBannerClick(type: AppAnalytics.ProImpression) {
        // Uses the same pairing as proBannerImpression: one per-type click event, then the generic
        // one.
        firebaseAnalytics?.logEvent("pro_banner_click_${type.impressionType}", null)
        firebaseAnalytics?.logEvent("pro_banner_click", null)
    }

    @JvmStatic
    fun navigationStarted(level: Int?) {
        // navigation_start, navigation_finish, navigation_abort and navigation_replace all send
        // level the same way, with null becoming "-1".
        firebaseAnalytics?.logEvent("navigation_start", Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        })
    }

    @JvmStatic
    fun navigationFinished(level: Int?) {
        firebaseAnalytics?.logEvent("navigation_finish", Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        })
    }

    @JvmStatic
    fun navigationAborted(level: Int?) {
        firebaseAnalytics?.logEvent("navigation_abort", Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        })
    }

    @JvmStatic
    fun navigationReplaced(level: Int?) {
        firebaseAnalytics?.logEvent("navigation_replace", Bundle().apply {
            putString("level", level?.toString() ?: "-1")
        })
    }

    @JvmStatic
    fun offlineDownloadStarted(ooiType: OoiType) {
        firebaseAnalytics?.logEvent("offline_download_start", Bundle().apply {
            // The OoiType overload sends content_type, while the map overload below sends content,
            // so both kinds of download share one event name and differ by key.
            putString("content_type", ooiType.mRawValue)
        })
    }

    @JvmStatic
    fun offlineDownloadStarted(mapName: String) {
        firebaseAnalytics?.logEvent("offline_download_start", Bundle().apply {
            putString("content", mapName)
        })
    }

    @JvmStatic
    fun offlineDownloadAborted(ooiType: OoiType, duration: Double) {
        firebaseAnalytics?.logEvent("offline_download_abort", Bundle().apply {
            // Double.toString gives "12.5" for 12.5 and "3.0" for 3.0; the unit is whatever the
            // caller passes.
            putString("value", duration.toString())
            putString("content_type", ooiType.mRawValue)
        })
    }

    @JvmStatic
    fun offlineDownloadAborted(mapName: String, duration: Double) {
        firebaseAnalytics?.logEvent("offline_download_abort", Bundle().apply {
            putString("value", duration.toString())
            putString("content", mapName)
        })
    }

    @JvmStatic
    fun offlineDownloadFinished(ooiType: OoiType, duration: Double) {
        firebaseAnalytics?.logEvent("offline_download_finished", Bundle().apply {
            putString("value", duration.toString())
            putString("content_type", ooiType.mRawValue)
        })
    }

    @JvmStatic
    fun offlineDownloadFinished(mapName: String, duration: Double) {
        firebaseAnalytics?.logEvent("offline_download_finished", Bundle().apply {
            putString("value", duration.toString())
            putString("content", mapName)
        })
    }

    fun viewrangerAccountMerge(eventName: String) {
        firebaseAnalytics?.logEvent("viewranger_${eventName}", Bundle())
    }

    fun openPrivacyPolicy() {
        firebaseAnalytics?.logEvent("privacy_policy_opened", Bundle())
    }

    @JvmStatic
    fun setMap(id: String, style: String? = null) {
        firebaseAnalytics?.logEvent("changed_map", Bundle().apply {
            putString("map_id", id)
            putString("map_style", style ?: "")
        })
    }

}
