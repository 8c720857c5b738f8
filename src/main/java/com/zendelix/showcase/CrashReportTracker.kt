/*
 * Each method after initialize checks the initialized flag. Collection switches and log lines that
 * arrive before initialize therefore never reach FirebaseCrashlytics. Each logging method formats
 * its arguments into one line, so a null price or currency prints as the word null, e.g.
 * "purchase_pro price=null currency=EUR".
 */
package com.zendelix.showcase

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The crash reporter behind [AppAnalytics]: Crashlytics, switched by the user's consent, with the
 * sign-up and purchase events written to the crash log.
 */
object CrashReportTracker {

    /**
     * Set only after CrashlyticsAccess.initialize returns, so if that call throws the flag stays
     * false.
     */
    private var initialized = false

    @JvmStatic
    fun initialize(application: Application) {
        CrashlyticsAccess.initialize(application)
        initialized = true
    }

    @JvmStatic
    fun setCollectionEnabled(application: Application, enabled: Boolean) {
        if (initialized) FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    @JvmStatic
    fun logUserSignUp(application: Application, signUpMethod: String) = log("sign_up method=$signUpMethod")

    @JvmStatic
    fun logEcommercePurchase(application: Application, price: String?, currencyCode: String?) = log("purchase_pro price=$price currency=$currencyCode")

    @JvmStatic
    fun logEcommercePurchaseProPlus(application: Application, price: String?, currencyCode: String?) = log("purchase_proplus price=$price currency=$currencyCode")

    private fun log(message: String) {
        if (initialized) FirebaseCrashlytics.getInstance().log(message)
    }
}
