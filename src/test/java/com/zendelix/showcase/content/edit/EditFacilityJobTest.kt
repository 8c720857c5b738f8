package com.zendelix.showcase.content.edit

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.content.editdetails.EditFacilityDetailsModuleFragment
import com.zendelix.showcase.content.edit.EditFacilitySignpostModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.EditTaskModuleFragment
import com.zendelix.showcase.modules.OoiCommentsAndTasksModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E1 with the DMS flag on (the app's own flag): a facility with its signpost and a document, and a task on a facility. */
@RunWith(RobolectricTestRunner::class)
class EditFacilityJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun aSignpostWithItsPoleAndADocumentThenATaskOnAFacility() {
        val app = loggedIn()
        app.createFromMenu(R.menu.create_facility_menu, R.id.item_create_facility)
        val editor = app.pickOnMap(47.433)

        // the location number keeps to its limit, as its counter shows
        val number = app.views(editor.requireView().findViewById(R.id.edit_text_facility_location_number)).first { it is EditText } as EditText
        number.setText("7".repeat(250))
        app.await("limit") { number.text.length == 200 && app.shown("200/200") }

        // the signpost category brings the signpost button
        app.tapButton(R.id.button_facility_category)
        app.await("categories") { app.shown("Signpost") }
        app.tap("Signpost")
        app.back()
        app.await("signpost button") { editor.requireView().findViewById<View>(R.id.button_facility_signpost).isShown }

        // a pole 4 in thick (the device's units are imperial) is kept in millimetres
        app.tapButton(R.id.button_facility_signpost)
        app.await("signpost screen") { app.fragment(EditFacilitySignpostModuleFragment::class.java)?.view != null }
        app.tapButton(R.id.btn_diameter)
        val dialog = app.fragment(AlertDialogFragment::class.java)!!.dialog!!.window!!.decorView
        (app.views(dialog).first { it is EditText } as EditText).setText("4")
        app.views(dialog).first { (it as? TextView)?.text?.toString() == "Apply" }.performClick()
        app.idle()
        app.await("diameter shown") { app.shown("4.0") }
        app.back()

        // the details' long text, empty so far, can be written
        app.tapButton(R.id.button_facility_details)
        app.await("details") { app.fragment(EditFacilityDetailsModuleFragment::class.java)?.view != null }
        (app.views(app.fragment(EditFacilityDetailsModuleFragment::class.java)!!.requireView()).first { it is EditText && it.isShown } as EditText).setText("Pole by the lake path")
        app.back()

        // a document from the device's files
        app.tap("Add document")
        app.pickFile("pole-plan.pdf")
        app.await("document") { app.texts().any { it.endsWith("_pole-plan.pdf") } }

        app.saveWithText(editor, R.id.edit_title, "Signpost Kargsee")
        val facility = server.awaitSynced(app, "facilities", "Signpost Kargsee")
        assertTrue(facility, "\"4501\"" in facility && "\"diameter\":102" in facility && "pole-plan.pdf" in facility && "Pole by the lake path" in facility)

        // a task from the page of a facility
        app.openPage(server, "2041")
        app.await("facility page") { app.shown("Signpost Griesjoch") }
        app.activity.window.decorView.let { root -> app.views(root).first { it is Toolbar && it.menu.findItem(R.id.ooi_menu_new_task)?.isVisible == true } as Toolbar }
            .menu.performIdentifierAction(R.id.ooi_menu_new_task, 0)
        app.saveWithText(app.awaitModule(EditTaskModuleFragment::class.java), R.id.edit_text_task, "Replace the bent arrow")
        // a plain new task starts open
        val task = server.awaitSynced(app, "tasks", "Replace the bent arrow")
        assertTrue(task, task.contains("\"relatedOoiId\":\"2041\"") && task.contains("\"isOpen\":true"))
        // D3: the facility's tasks open from its page and list the saved one
        app.await("facility page again") { app.module is DetailPageFragment && app.shown("Tasks and inspections") }
        app.tap("Tasks and inspections")
        app.await("its tasks") { app.fragment(OoiCommentsAndTasksModuleFragment::class.java)?.view?.let { app.texts(it).contains("Replace the bent arrow") } == true }
    }
}

/** A selection button takes clicks on its inner row. */
internal fun AppRun.tapButton(id: Int) {
    views().last { it.id == id && it.isShown }.let { button -> views(button).first { it.hasOnClickListeners() }.performClick() }
    idle()
}
