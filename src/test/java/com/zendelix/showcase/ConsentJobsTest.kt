package com.zendelix.showcase

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
/** G6: the stored analytics consent reaches Crashlytics and Firebase Analytics when the app starts. */
class ConsentJobsTest {

    private val application = RuntimeEnvironment.getApplication() as OAApplication

    private fun collection(): List<Any?> = listOf(
        application.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE).all["firebase_crashlytics_collection_enabled"],
        application.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE).all["measurement_enabled"])

    private fun await(expected: List<Any?>) {
        val end = System.currentTimeMillis() + 60_000
        while (collection() != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(expected, collection())
    }

    @Test
    fun storedOptOutSwitchesCollectionOffAtTheNextStart() {
        // no stored choice: collection is on
        await(listOf(true, true))
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit()
            .putBoolean("preferences_analytics_state", false).commit()
        application.onCreate()
        await(listOf(false, false))
    }
}
