package com.zendelix.showcase.buddybeacon

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingFragment
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingListFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuddyBeaconJobTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()
    private val oa = OAX(application)

    @Before
    fun setUp() = server.reset()

    private fun await(shown: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: " + shown())
    }

    private fun login(user: String, password: String) {
        CommunityUserApi(oa, oa.configuration).logout().sync()
        assertTrue(CommunityUserApi(oa, oa.configuration).login(user, password).sync()!!.isSuccess)
    }

    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun aBuddyIsFollowedThroughHerShareLinkAndSendingNeedsPro() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        // anna shares her position, last sent ten minutes ago
        login("anna", "alpenrose")
        val link = oa.buddyBeacon().requestShareLink().sync()!!.data!!
        oa.buddyBeacon().send(listOf(BuddyBeaconMessage.builder().point(ApiLocation(47.44, 11.07))
            .deviceInfo(oa.buddyBeacon().createDeviceInfo())
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis() - 600_000)).build())).sync()
        login("bernd", "edelweiss")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        await { activity.currentModule is BuddyBeaconFollowingListFragment }
        val age = Formatter.create(application).timeFormatter.fromMinutes(10.0).formatDuration(false)
        await({ activity.currentModule!!.requireView().texts() }) { activity.currentModule!!.requireView().texts().let { texts -> age in texts && texts.any { it.startsWith("Anna") } } }

        // bernd is no Pro member: starting to send is refused
        activity.navigateTo(BuddyBeaconFollowingFragment.newInstance(null), null)
        await { activity.currentModule is BuddyBeaconFollowingFragment }
        activity.currentModule!!.requireView().findViewById<View>(R.id.buddybeacon_sending_button).performClick()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertFalse(BuddyBeaconSettings(application).isBeaconActive())
        assertNull(shadowOf(application).peekNextStartedService())
    }
}
