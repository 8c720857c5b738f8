/*
 * Keeps the Crashlytics instance set up by initialize, with report collection turned on or off by
 * the stored error-report setting. Until initialize runs, the user and log methods do nothing.
 */
package com.zendelix.showcase

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zendelix.sdk.api.sync.Utils
import com.zendelix.sdk.objects.ooi.verbose.User

object CrashlyticsAccess {

    private var firebaseCrashlytics: FirebaseCrashlytics? = null

    @JvmStatic
    fun initialize(application: Application) {
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseCrashlytics?.setCrashlyticsCollectionEnabled(AppAnalytics.getErrorReportState(application))
    }

    @JvmStatic
    fun setUserIdentifier(user: User?) {
        // With no user, or when getBackendId returns null, orEmpty supplies the id instead.
        firebaseCrashlytics?.setUserId(user?.let { Utils.getBackendId(it) }.orEmpty())
        // -1 marks that there is no user or no membership.
        firebaseCrashlytics?.setCustomKey("pro_level", user?.membership?.level ?: -1)
    }

    @JvmStatic
    fun produceCrash() {
        // Throws every time, whether or not initialize has run.
        throw RuntimeException("FirebaseCrashlytics Test Crash")
    }

    @JvmStatic
    fun logBuddyBeaconMessage(message: String) {
        firebaseCrashlytics?.log("buddy_beacon $message")
    }
}
