package com.zendelix.showcase

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.community.ProLandingSliderDialogFragment
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.content.gallery.ImageAtIndexFactory
import com.zendelix.showcase.content.gallery.ImageGalleryFactory
import com.zendelix.showcase.framework.MenuFragment
import com.zendelix.showcase.modules.AuthorFragmentFactory
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.DiscoverPageFragment
import com.zendelix.showcase.modules.EditProfileFragment
import com.zendelix.showcase.modules.ListFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.MyPageModuleFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.settings.SettingsCallbackFragment

/**
 * Facade for logging analytics data to different services.
 */
object AppAnalytics {

    /**
     * Both flags live in this one preferences file under separate keys.
     */
    private const val PREFERENCES_ANALYTICS = "preferences_analytics"
    private const val PREFERENCES_ANALYTICS_COLLECTION_STATE = "preferences_analytics_state"
    private const val PREFERENCES_ERROR_REPORT_STATE = "preferences_error_report_state"

    /**
     * Maps the class of the given fragment to its screen class, or null if it has none.
     */
    fun getScreenClass(fragment: Fragment): ScreenClass? {
        // Matches on the exact runtime class, so a subclass of any listed fragment gets null
        // rather than its parent's screen class.
        return when (fragment.javaClass) {
            TrackRecorderFragment::class.java -> ScreenClass.TRACK_RECORDER
            DiscoverPageFragment::class.java -> ScreenClass.DISCOVER
            MapSearchFragment::class.java -> ScreenClass.SEARCH
            MyPageModuleFragment::class.java -> ScreenClass.MY_PAGE
            AuthorFragmentFactory::class.java -> ScreenClass.PROFILE
            EditProfileFragment::class.java -> ScreenClass.EDIT_PROFILE
            SettingsCallbackFragment::class.java -> ScreenClass.SETTINGS
            MenuFragment::class.java -> ScreenClass.MENU
            DetailPageFragment::class.java -> ScreenClass.DETAIL_PAGE
            // Both gallery factories report as one screen class, as do the two list fragments
            // further down.
            ImageGalleryFactory::class.java -> ScreenClass.IMAGE_GALLERY
            ImageAtIndexFactory::class.java -> ScreenClass.IMAGE_GALLERY
            TourPlannerModuleFragment::class.java -> ScreenClass.TOUR_PLANNER
            ProLandingSliderDialogFragment::class.java -> ScreenClass.PRO_LANDING_SLIDER
            ListFragment::class.java -> ScreenClass.LIST
            MapListModuleFragment::class.java -> ScreenClass.LIST
            LoginFragment::class.java -> ScreenClass.LOGIN
            else -> null
        }
    }

    /**
     * Sets up the crash reporter and the analytics services
     */
    @JvmStatic
    fun initialize(application: Application) {
        // Each tracker is set up first and only then given the stored opt-in state, so a tracker
        // is never switched on or off before it exists.
        AppsFlyerTracker.initialize(application)
        FirebaseAppAnalytics.initialize(application)
        CrashReportTracker.initialize(application)

        // This is true on a fresh install, so collection stays on until the user turns it off.
        val analyticsState = getAnalyticsCollectionState(application)

        FirebaseAppAnalytics.setAnalyticsEnabled(analyticsState)
        AppsFlyerTracker.setAnalyticsEnabled(analyticsState)
        // Crash collection follows the analytics flag here. The separate error report flag is not
        // read during setup.
        CrashReportTracker.setCollectionEnabled(application, analyticsState)
    }

    /**
     * Screen tracking for specific view classes, e.g. "My Page" and similar.
     *
     * @param screenName The name that is used to track this screen view
     * @param fragment The active fragment of the screen view
     */
    @JvmStatic
    fun setScreenName(screenName: String?, fragment: Fragment?) {
        FirebaseAppAnalytics.setScreenName(screenName, fragment)
    }

    @JvmStatic
    fun openSearchSuggestion(keyword: String?, suggestion: String?) {
        FirebaseAppAnalytics.openSearchSuggestion(keyword, suggestion)
    }

    @JvmStatic
    fun viewPrintItem(category: String?, url: String?) {
        FirebaseAppAnalytics.viewPrintItem(category, url)
    }

    @JvmStatic
    fun aroundHere(title: String?) {
        FirebaseAppAnalytics.aroundHere(title)
    }

    /**
     * Pro event tracking
     */
    @JvmStatic
    fun proBannerImpression(type: ProImpression) {
        FirebaseAppAnalytics.proBannerImpression(type)
    }

    @JvmStatic
    fun proBannerClick(type: ProImpression) {
        FirebaseAppAnalytics.proBannerClick(type)
    }

    @JvmStatic
    fun userTriedSkylineWithoutProMembership() {
        FirebaseAppAnalytics.userTriedSkylineWithoutProMembership()
    }

    /**
     * Screen class of a fragment, see [getScreenClass]
     */
    enum class ScreenClass(val screenClassName: String) {
        /**
         * MAP is declared but never returned by getScreenClass.
         */
        TRACK_RECORDER("Track Recorder"), TOUR_PLANNER("Tour Planner"), MAP("Map"), MY_PAGE("My Page"), PROFILE("Profile"), EDIT_PROFILE("Edit Profile"), DETAIL_PAGE("Detail Page"), LIST("List"), DISCOVER("Discover"), SEARCH("Search"), SETTINGS("Settings"), MENU("Menu"), PRO_LANDING_SLIDER(
            "Pro Landing"
        ),

        /**
         * Login/Sign up
         */
        LOGIN("Login"),

        /**
         * Image Gallery
         */
        IMAGE_GALLERY("Image Gallery");
    }

    enum class ProImpression(val impressionType: String) {
        /**
         * Each constant carries a lowercase snake_case identifier, separate from its enum name.
         */
        MY_PAGE("mypage"), MAP_LAYER_BANNER("map_layer_panel"), MAP_LAYER_PRO_FEATURE("map_layer_panel_pro_feature"), MENU("menu"), SNIPPET_LIST("snippet_list"), SETTINGS(
            "settings"
        ),
        CREATE_LIST("create_list"), OFFLINE_DOWNLOAD("offline_download"), MY_MAP("mymap"), DYNAMICLINK("dynamiclink");
    }

    @JvmStatic
    fun userLogin(signUpMethod: String = "AcmeTrails") {
        FirebaseAppAnalytics.userLogin(signUpMethod)
    }

    /**
     * Sign-up goes to all three services, while login goes to Firebase only.
     */
    @JvmStatic
    fun userSignUp(application: Application, signUpMethod: String = "AcmeTrails") {
        FirebaseAppAnalytics.userSignUp(signUpMethod)
        AppsFlyerTracker.userSignUp(signUpMethod)
        CrashReportTracker.logUserSignUp(application, signUpMethod)
    }

    /**
     * Log the start of an e-commerce process.
     */
    @JvmStatic
    fun beginCheckout(type: String, id: String) {
        FirebaseAppAnalytics.beginCheckout(type, id)
    }

    /**
     * Log Pro purchase
     */
    @JvmStatic
    fun ecommercePurchasePro(application: Application, price: String?, currencyCode: String?) {
        // Pro and ProPlus purchases go to all three services. Book and tour purchases go to
        // Firebase only.
        FirebaseAppAnalytics.ecommercePurchasePro(price, currencyCode)
        AppsFlyerTracker.logEcommercePurchase(price, currencyCode)
        CrashReportTracker.logEcommercePurchase(application, price, currencyCode)
    }

    /**
     * Log ProPlus purchase
     */
    @JvmStatic
    fun ecommercePurchaseProPlus(application: Application, price: String?, currencyCode: String?) {
        FirebaseAppAnalytics.ecommercePurchaseProPlus(price, currencyCode)
        AppsFlyerTracker.logEcommercePurchaseProPlus(price, currencyCode)
        CrashReportTracker.logEcommercePurchaseProPlus(application, price, currencyCode)
    }

    /**
     * Log purchase of Book
     */
    @JvmStatic
    fun ecommercePurchaseBook(id: String, price: String?, currencyCode: String?) {
        FirebaseAppAnalytics.ecommercePurchaseBook(id, price, currencyCode)
    }

    /**
     * Log purchase of Tour
     */
    @JvmStatic
    fun ecommercePurchaseTour(id: String, price: String?, currencyCode: String?) {
        FirebaseAppAnalytics.ecommercePurchaseTour(id, price, currencyCode)
    }

    @JvmStatic
    fun viewDetailPage(type: String, categoryId: String?, id: String, name: String) {
        FirebaseAppAnalytics.viewDetailPage(type, categoryId, id, name)
    }

    @JvmStatic
    fun viewUnownedPremiumDetailPage(type: String, categoryId: String?, id: String, name: String) {
        FirebaseAppAnalytics.viewUnownedPremiumDetailPage(type, categoryId, id, name)
    }

    @JvmStatic
    fun viewOwnedPremiumDetailPage(type: String, categoryId: String?, id: String, name: String) {
        FirebaseAppAnalytics.viewOwnedPremiumDetailPage(type, categoryId, id, name)
    }

    @JvmStatic
    fun fullTextSearch(keyword: String?, suggestion: String?) {
        FirebaseAppAnalytics.fullTextSearch(keyword, suggestion)
    }

    /**
     * Log appOpen
     */
    @JvmStatic
    fun appOpen(level: Int?, orientation: String) {
        FirebaseAppAnalytics.appOpen(level, orientation)
    }

    /**
     * Log when an offline download has been aborted
     */
    @JvmStatic
    fun offlineDownloadAborted(ooiType: OoiType, duration: Double) {
        FirebaseAppAnalytics.offlineDownloadAborted(ooiType, duration)
    }

    /**
     * Use this overload for map downloads, which are identified by a type string rather than an
     * OoiType.
     */
    @JvmStatic
    fun offlineDownloadAborted(mapType: String, duration: Double) {
        FirebaseAppAnalytics.offlineDownloadAborted(mapType, duration)
    }

    /**
     * Log when an offline download started
     */
    @JvmStatic
    fun offlineDownloadStarted(ooiType: OoiType) {
        FirebaseAppAnalytics.offlineDownloadStarted(ooiType)
    }

    @JvmStatic
    fun offlineDownloadStarted(mapType: String) {
        FirebaseAppAnalytics.offlineDownloadStarted(mapType)
    }

    @JvmStatic
    fun offlineDownloadFinished(ooiType: OoiType, duration: Double) {
        FirebaseAppAnalytics.offlineDownloadFinished(ooiType, duration)
    }

    @JvmStatic
    fun offlineDownloadFinished(mapType: String, duration: Double) {
        FirebaseAppAnalytics.offlineDownloadFinished(mapType, duration)
    }

    @JvmStatic
    fun navigationStarted(level: Int?) {
        FirebaseAppAnalytics.navigationStarted(level)
    }

    @JvmStatic
    fun navigationFinished(level: Int?) {
        FirebaseAppAnalytics.navigationFinished(level)
    }

    /**
     * Log when a navigation has been aborted
     */
    @JvmStatic
    fun navigationAborted(level: Int?) {
        FirebaseAppAnalytics.navigationAborted(level)
    }

    /**
     * Log when a navigation has been replaced
     */
    @JvmStatic
    fun navigationReplaced(level: Int?) {
        FirebaseAppAnalytics.navigationReplaced(level)
    }

    fun viewrangerAccountMerge(eventName: String) {
        FirebaseAppAnalytics.viewrangerAccountMerge(eventName)
    }

    /**
     * Log opening of the privacy policy
     */
    @JvmStatic
    fun openPrivacyPolicy() {
        FirebaseAppAnalytics.openPrivacyPolicy()
    }

    @JvmStatic
    fun setMap(id: String, style: String? = null) {
        FirebaseAppAnalytics.setMap(id, style)
    }

    // Report on/off -> Firebase, AppsFlyer and Crashlytics
    @JvmStatic
    fun getAnalyticsCollectionState(application: Application): Boolean {
        // If no value has been stored yet, this returns true.
        return application.getSharedPreferences(PREFERENCES_ANALYTICS, Context.MODE_PRIVATE)
            .getBoolean(PREFERENCES_ANALYTICS_COLLECTION_STATE, true)
    }

    // Report on/off -> Firebase, AppsFlyer and Crashlytics
    @JvmStatic
    fun setAnalyticsCollectionState(application: Application, active: Boolean) {
        // Firebase, AppsFlyer
        FirebaseAppAnalytics.setAnalyticsEnabled(active)
        // The trackers change at once. The flag is written with apply(), which saves in the
        // background, so the next initialize restores the same state.
        AppsFlyerTracker.setAnalyticsEnabled(active)

        // Crash report
        CrashReportTracker.setCollectionEnabled(application, active)

        application.getSharedPreferences(PREFERENCES_ANALYTICS, Context.MODE_PRIVATE).edit()
            .putBoolean(PREFERENCES_ANALYTICS_COLLECTION_STATE, active)
            .apply()
    }

    // Report error on/off -> Crashlytics
    @JvmStatic
    fun getErrorReportState(application: Application): Boolean {
        // If no value has been stored yet, this returns true, the same as the analytics flag.
        return application.getSharedPreferences(PREFERENCES_ANALYTICS, Context.MODE_PRIVATE)
            .getBoolean(PREFERENCES_ERROR_REPORT_STATE, true)
    }

    // Report error on/off -> Crashlytics
    @JvmStatic
    fun setErrorReportState(application: Application, active: Boolean) {
        // This only stores the flag and leaves every tracker as it is.
        application.getSharedPreferences(PREFERENCES_ANALYTICS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREFERENCES_ERROR_REPORT_STATE, active)
            .apply()
    }
}
