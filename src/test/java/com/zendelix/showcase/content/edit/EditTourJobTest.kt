package com.zendelix.showcase.content.edit

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.mountnpass.R
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.viewmodel.EditTourViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** E1: a tour of bernd's (a GPX file he opens with the app) made a route and edited with its description sub-screen. */
@RunWith(RobolectricTestRunner::class)
class EditTourJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun anImportedPlanBecomesARouteWithTitleAndDescription() {
        val app = loggedIn()
        val gpx = File(app.activity.cacheDir, "griesjoch.gpx").apply {
            writeText("""<?xml version="1.0"?><gpx version="1.1" creator="test"><trk><name>Griesjoch loop</name><trkseg>""" +
                listOf(47.430 to 11.070, 47.433 to 11.075, 47.436 to 11.071).joinToString("") { """<trkpt lat="${it.first}" lon="${it.second}"><ele>1500</ele></trkpt>""" } +
                "</trkseg></trk></gpx>")
        }
        app.activity.onNewIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
        val editor = app.awaitModule(EditTourModuleFragment::class.java)
        val tour = ViewModelProvider(editor)[EditTourViewModel::class.java]

        // the file came in as a plan: turned into a route, it shows the route's sub-screens
        app.tap("Create route")
        val dialog = app.fragment(AlertDialogFragment::class.java)!!.dialog!!.window!!.decorView
        app.views(dialog).first { it is Button && it.text == "Create route" }.performClick()
        app.await("route data") { app.shown("Description") }
        app.tap("Description")
        app.await("description") { app.fragment(EditTourDescriptionModuleFragment::class.java)?.view != null }
        (app.views(app.fragment(EditTourDescriptionModuleFragment::class.java)!!.requireView()).first { it is EditText } as EditText).setText("Loop over the Griesjoch")
        app.await("description kept") { tour.ooi.value?.texts?.short == "Loop over the Griesjoch" }
        app.back()

        app.saveWithText(editor, R.id.edit_title, "Griesjoch loop from Kargau")
        assertTrue(server.awaitSynced(app, "tours", "Griesjoch loop from Kargau").contains("Loop over the Griesjoch"))
    }
}
