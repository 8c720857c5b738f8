package com.zendelix.showcase.navigation

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.navigation.views.CrossingView
import com.zendelix.showcase.tourplanner.TourPlannerJobTest
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.Walk
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** A seed tour's page opened from the start, and a walk fed along its line (each test class runs in a JVM of its own). */
@RunWith(RobolectricTestRunner::class)
abstract class NavigationRun {

    protected val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.reset()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    protected fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    protected fun notified() = shadowOf(application.getSystemService(NotificationManager::class.java))
        .getNotification(TrackRecorderService.TRACKING_NOTIFICATION_ID).extras

    /** The tour's page, opened through its link, and the recording started from its menu with the tour. */
    protected fun follow(id: String, title: String, menuItem: Int): Walk {
        val line = (OAX(application).contents().loadOoi(id).sync() as Tour).geoJson.joinedCoordinates()
        CommunityUserApi(OAX(application), OAX(application).configuration).login("bernd", "edelweiss").sync()
        val app = AppRun()
        app.activity.onNewIntent(IntentFactory.createLinkIntent(app.activity, Uri.parse(server.url("/share/$id"))))
        app.await("the tour's page") { app.shown(title) }
        app.module.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(menuItem, 0)
        app.await("the speech engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        this.app = app
        return Walk(application, line)
    }

    protected lateinit var app: AppRun

    /** Off the line and back on it: told by voice and in the notification; returns where it is back. */
    protected fun offAndBack(walk: Walk): Double {
        walk.along(200.0, 260.0, east = 150.0)
        assertTrue(spoken().contains("You are beside the track."))
        assertEquals("You are not on the route", notified().getCharSequence("android.text").toString())
        // a match counts as on the route after 5 s of the clock
        var back = 270.0
        app.await("back on the track") { walk.fix(walk.at(back++)); spoken().contains("You are back on the track.") }
        return back
    }

}

class NavigationJobTest : NavigationRun() {

    @Test
    fun aSeedTourIsNavigatedOffTheRouteAndBackOnItToTheEnd() {
        val walk = follow("2001", "Kargsee and Kargauer Hütte", R.id.ooi_menu_start_navigation)
        walk.along(0.0, 200.0)
        app.await("the start announcement") { spoken().isNotEmpty() }
        assertEquals("Let's go!", spoken().first())
        // the dashboard's turn cell breaks its distance and text only between words
        val cell = app.views().filterIsInstance<CrossingView>().single { it.isShown }
        assertTrue(app.views(cell).filterIsInstance<TextView>().all { t ->
            (0 until t.lineCount).all { t.layout.getLineEnd(it).let { end -> end == t.text.length || t.text[end - 1] == ' ' } }
        })

        val back = offAndBack(walk)

        // on to the end: the crossings and the destination are announced
        walk.along(back, walk.length)
        // the announcement at the destination is posted for its time: the clock moves on to it
        app.tick = Duration.ofSeconds(1)
        app.await("the destination") { spoken().lastOrNull() == "Destination reached" }
        assertTrue(spoken().contains("Turn right at kargsee"))
        assertEquals("Destination reached", notified().getCharSequence("android.title").toString())
    }

}

class NavigationTemplateJobTest : NavigationRun() {

    @Test
    fun aSeedTourUsedAsTemplateIsFollowedWithoutRouting() {
        val walk = follow("2002", "Rotkar via Feldalm", R.id.ooi_menu_use_as_template)
        walk.along(0.0, 200.0)
        val back = offAndBack(walk)
        walk.along(back, walk.length, step = 20.0)
        // the template's own line, without the routed crossings: no turns and no destination
        assertEquals(listOf("Let's go!", "You are beside the track.", "You are back on the track."), spoken())
    }
}

class NavigationPlanJobTest : NavigationRun() {

    @Test
    fun aPlanNotSyncedYetIsNavigatedFromThePlanner() {
        CommunityUserApi(OAX(RuntimeEnvironment.getApplication()), OAX(RuntimeEnvironment.getApplication()).configuration).login("anna", "alpenrose").sync()
        app = AppRun().apply { tick = Duration.ofMillis(25) }
        // Kargau to Kargsee, routed by the server
        val planner = TourPlannerJobTest.Planner(app)
        planner.longPress(47.442, 11.075, 1)
        planner.longPress(47.428, 11.082, 2)
        val line = planner.legs()[0].main.features.first().geometry.joinedCoordinates()
        app.fragment(AlertDialogFragment::class.java)?.let { app.tap("OK", it.requireDialog().window!!.decorView) }
        app.tap(R.id.button_start_tracking)
        app.tap("Yes", app.fragment(AlertDialogFragment::class.java)!!.requireDialog().window!!.decorView)
        app.await("the speech engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val walk = Walk(RuntimeEnvironment.getApplication(), line)
        walk.along(0.0, 200.0)
        // the course of the plan: the distance to go, spoken and in the notification
        app.await("the course") { app.shown("Distance to go") && spoken().contains("Let's go!") }
        assertTrue(notified().getCharSequence("android.text")!!.isNotEmpty())
        walk.along(200.0, walk.length)
        app.tick = Duration.ofSeconds(1)
        app.await("the destination") { spoken().lastOrNull() == "Destination reached" }
    }
}
