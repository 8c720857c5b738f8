package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MenuFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.CategoryTreeModuleFragment
import com.zendelix.showcase.modules.ContentTypesModuleFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.DiscoverPageModuleFragment
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.MyPageModuleFragment
import com.zendelix.showcase.modules.ResetPasswordModuleFragment
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.modules.WebViewModuleFragment
import com.zendelix.showcase.settings.SettingsCallbackFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class GpxFileJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() {
        server.reset()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.intentSent(intent: Intent) {
        onNewIntent(intent)
        idle()
    }

    private fun assertModule(activity: MainActivity, type: KClass<*>) =
        assertTrue("${activity.currentModule} is no ${type.simpleName}", type.isInstance(activity.currentModule))

    // its own class: the log-in must be the first of the JVM (the app's singletons outlive a test)
    @Test
    fun aGpxFileOpensTheImportAndAResetLinkThePasswordPageAboveTheModule() {
        val oa = OAX(RuntimeEnvironment.getApplication())
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        val activity = launch()
        val gpx = File(activity.cacheDir, "track.gpx").apply {
            writeText("<gpx><trk><name>Alm</name><trkseg><trkpt lat=\"47.4\" lon=\"11.1\"/><trkpt lat=\"47.41\" lon=\"11.11\"/></trkseg></trk></gpx>")
        }
        activity.onNewIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(GPXDialogFragment::class.java.name) is GPXDialogFragment)
        // the dialog closes once the track is imported and opens the new tour in the editor
        await { activity.supportFragmentManager.findFragmentByTag(GPXDialogFragment::class.java.name) == null }
        assertModule(activity, EditTourModuleFragment::class)

        activity.intentSent(Intent(Intent.ACTION_VIEW, Uri.parse("mountnpass://changed-password?token=abc")))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container_overlay) is ResetPasswordModuleFragment)
        activity.onBackPressed()
        idle()
        assertModule(activity, EditTourModuleFragment::class)
    }
}
