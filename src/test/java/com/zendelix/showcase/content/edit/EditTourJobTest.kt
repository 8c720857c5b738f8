package com.zendelix.showcase.content.edit

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.content.editdetails.EditDetailsModuleFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.mountnpass.R
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.viewmodel.EditTourViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        val editor = app.importedRoute()
        val tour = ViewModelProvider(editor)[EditTourViewModel::class.java]
        // another category for the imported route (which keeps its geometry)
        app.tap("Category")
        app.await("categories") { app.shown("Mountaineering") }
        app.tap("Mountaineering")
        app.back()
        app.await("category") { tour.ooi.value?.category?.id == "cat-mountaineering" }
        app.tap("Description")
        app.await("description") { app.fragment(EditTourDescriptionModuleFragment::class.java)?.view != null }
        (app.views(app.fragment(EditTourDescriptionModuleFragment::class.java)!!.requireView()).first { it is EditText } as EditText).setText("Loop over the Griesjoch")
        app.await("description kept") { tour.ooi.value?.texts?.short == "Loop over the Griesjoch" }
        app.back()

        app.saveWithText(editor, R.id.edit_title, "Griesjoch loop from Kargau")
        val synced = server.awaitSynced(app, "tours", "Griesjoch loop from Kargau")
        assertTrue(synced, synced.contains("Loop over the Griesjoch") && synced.contains("cat-mountaineering"))
    }
}

/** E1: the details sub-screen of a tour: a rating, an attribute and a skiing technique, saved and synced (with no grooming date made up). */
@RunWith(RobolectricTestRunner::class)
class EditTourDetailsJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun aRouteKeepsTheDetailsEditedInItsSubScreen() {
        val app = loggedIn()
        val editor = app.importedRoute()
        // the elevation profile lies below the fields, the details sub-screen over the editor's bars
        assertTrue(app.below(editor.requireView(), R.id.edit_title, OoiElevationProfileView::class.java))
        app.tap("Details")
        app.await("details") { app.fragment(EditDetailsModuleFragment::class.java)?.view != null }
        val details = app.fragment(EditDetailsModuleFragment::class.java)!!
        assertEquals(emptyList<View>(), app.over(details.requireView().findViewById(R.id.edit_tour_experience)))
        details.requireView().findViewById<ViewGroup>(R.id.edit_tour_experience).getChildAt(3).performClick()
        app.await("tags") { app.shown("Properties") }
        app.tap("Properties")
        app.tap("Summit tour")
        app.back()
        // the seed's hiking category has the winter views: a technique picked, no grooming date given
        app.await("winter views") { app.shown("Skiing technique") }
        app.tap("Skiing technique")
        app.tap("Classic")
        app.back()
        app.back()
        app.saveWithText(editor, R.id.edit_title, "Griesjoch summit")
        val synced = server.awaitSynced(app, "tours", "Griesjoch summit")
        assertTrue(synced, synced.contains("\"experience\":4") && synced.contains("summitTour") && synced.contains("classic"))
        assertFalse(synced, synced.contains("lastGrooming"))
    }
}

/** A GPX file bernd opens with the app, made a route in the tour editor (which then shows the route's sub-screens). */
internal fun AppRun.importedRoute(): EditTourModuleFragment {
    val gpx = File(activity.cacheDir, "griesjoch.gpx").apply {
        writeText("""<?xml version="1.0"?><gpx version="1.1" creator="test"><trk><name>Griesjoch loop</name><trkseg>""" +
            listOf(47.430 to 11.070, 47.433 to 11.075, 47.436 to 11.071).joinToString("") { """<trkpt lat="${it.first}" lon="${it.second}"><ele>1500</ele></trkpt>""" } +
            "</trkseg></trk></gpx>")
    }
    activity.onNewIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
    val editor = awaitModule(EditTourModuleFragment::class.java)
    tap("Create route")
    val dialog = fragment(AlertDialogFragment::class.java)!!.dialog!!.window!!.decorView
    views(dialog).first { it is Button && it.text == "Create route" }.performClick()
    await("route data") { shown("Description") }
    return editor
}
