package com.zendelix.showcase.navigation

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackingCoordinator
import com.zendelix.showcase.trackrecorder.Walk
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NavigationJobTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.reset()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    @Test
    fun aSeedTourIsNavigatedOffTheRouteAndBackOnIt() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        val line = (OAX(application).contents().loadOoi("2001").sync() as Tour).geoJson.joinedCoordinates()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateTo(TrackRecorderFragment.newInstance(activity, null, TrackingCoordinator.TemplateMode.NAVIGATION, "2001", false, true), null)
        shadowOf(Looper.getMainLooper()).idle()
        // the recording starts with the route
        await { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val walk = Walk(application, line)
        walk.along(0.0, 200.0)
        await { spoken().isNotEmpty() }
        assertEquals("Let's go!", spoken().first())

        // beside the route: told by voice and in the notification
        walk.along(200.0, 260.0, east = 150.0)
        assertTrue(spoken().contains("You are beside the track."))
        assertEquals("You are not on the route", shadowOf(application.getSystemService(NotificationManager::class.java))
            .getNotification(TrackRecorderService.TRACKING_NOTIFICATION_ID).extras.getCharSequence("android.text").toString())

        // back on it (a match counts as on the route after 5 s)
        walk.along(270.0, 280.0)
        Thread.sleep(5100)
        walk.along(290.0, 300.0)
        assertTrue(spoken().contains("You are back on the track."))

    }
}
