/*
 * Checks that the stored analytics choice switches both collection flags, which are read from the
 * analytics libraries' own preferences: the app starts with no choice, an opt-out is committed,
 * and the application's onCreate is run again to stand for the next start.
 */
package com.zendelix.showcase

import android.content.Context
import com.zendelix.standin.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
/** G6: the stored analytics consent reaches Crashlytics and Firebase Analytics when the app starts. */
class ConsentJobsTest {

    private val server = StandInServer.start()

    @Test
    fun storedOptOutSwitchesCollectionOffAtTheNextStart() {
        server.reset()
        val app = AppRun()
        // A flag that was never written reads as null, so each comparison fails until both flags
        // are set.
        fun collection(): List<Any?> = listOf(
            app.activity.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE).all["firebase_crashlytics_collection_enabled"],
            app.activity.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE).all["measurement_enabled"])
        // no stored choice: collection is on
        app.await("collection on") { collection() == listOf(true, true) }
        app.activity.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit()
            .putBoolean("preferences_analytics_state", false).commit()
        app.activity.application.onCreate()
        app.await("collection off") { collection() == listOf(false, false) }
    }
}
