package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.appcompat.widget.Toolbar
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.modules.ResetPasswordModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** G5 (export and import a GPX file) and A3's reset link, in a JVM of their own: the log-in must be the first of the JVM. */
@RunWith(RobolectricTestRunner::class)
class GpxFileJobTest {

    private val server = StandInServer.start()

    @Test
    fun aTourExportsAsGpxWhoseFileOpensAsANewTourAndAResetLinkOpensThePasswordPage() {
        server.reset()
        OAX(RuntimeEnvironment.getApplication()).communityX().user().login("bernd", "edelweiss").sync()
        val app = AppRun()
        app.activity.onNewIntent(IntentFactory.createLinkIntent(app.activity, Uri.parse(server.url("/share/2001"))))
        app.await("tour page") { (app.module as? DetailPageFragment)?.ooi != null }
        app.module.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_export_gpx, 0)
        val gpx = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).resolve("Kargsee and Kargauer Hütte.gpx")
        app.await("exported file") { gpx.isFile && app.fragment(GPXDialogFragment::class.java) == null }
        assertTrue(gpx.readText().contains("<trkpt"))
        // the file is handed to an app the user picks
        val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(gpx.name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

        // the file opened with the app is imported as a new tour and opens in the editor
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
        app.await("editor") { app.fragment(GPXDialogFragment::class.java) == null && app.activity.currentModule is EditTourModuleFragment }

        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mountnpass://changed-password?token=abc")))
        app.idle()
        assertTrue(app.activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container_overlay) is ResetPasswordModuleFragment)
        app.back()
        assertTrue(app.activity.currentModule is EditTourModuleFragment)
    }
}
