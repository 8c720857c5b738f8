package com.zendelix.showcase.content.edit

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncJobsTest
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.EditFacilityModuleFragment
import com.zendelix.showcase.modules.EditOoiModuleFragment
import com.zendelix.showcase.modules.GeometryPickerModuleFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.viewmodel.EditConditionViewModel
import com.zendelix.showcase.viewmodel.EditGastronomyViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.EditPoiViewModel
import androidx.lifecycle.ViewModelProvider
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/** E1 from the start, logged in as bernd: a POI made through its editor and the map's picker. */
@RunWith(RobolectricTestRunner::class)
class EditJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun createAPoiThroughItsEditorAndTheMapsPicker() {
        val poi = server.createOnMap(R.menu.create_facility_menu, R.id.item_create_poi, "Spring by the Kargsee", 47.431, "pois", EditPoiViewModel::class.java, "New point of interest")
        val stored = RepositoryManager.instance(RuntimeEnvironment.getApplication()).pois.load(poi.id).sync()!!
        assertEquals("Spring by the Kargsee", stored.title)
        assertEquals(47.431, stored.point.latitude, 1e-9)
    }
}

/** E1: a new POI's category picked once and then changed for another (a JVM of its own). */
@RunWith(RobolectricTestRunner::class)
class EditPoiCategoryJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun aPoisCategoryIsChangedForAnother() {
        val app = loggedIn()
        app.createFromMenu(R.menu.create_facility_menu, R.id.item_create_poi)
        val vm = ViewModelProvider(app.pickOnMap(47.431)).get(EditPoiViewModel::class.java)
        for ((title, id) in listOf("Lake" to "cat-lake", "Peak" to "cat-peak")) {
            app.tapButton(R.id.button_poi_category)
            app.await("categories") { app.shown(title) }
            app.tap(title)
            app.back()
            app.await(title) { vm.ooi.value?.category?.id == id }
        }
    }
}

/** E1: a condition the same way (a JVM of its own: the log-in is a singleton of the process). */
@RunWith(RobolectricTestRunner::class)
class EditConditionJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun createAConditionThroughItsEditorAndTheMapsPicker() {
        val condition = server.createOnMap(R.menu.create_condition_menu, R.id.item_create_condition, "Ice on the Griesjoch path", 47.425, "conditions", EditConditionViewModel::class.java, "New condition")
        val stored = RepositoryManager.instance(RuntimeEnvironment.getApplication()).conditions.load(condition.id).sync()!!
        assertEquals("Ice on the Griesjoch path", stored.title)
        assertEquals(47.425, stored.point.latitude, 1e-9)
    }
}

/** E1: a gastronomy entry from the facility list's create menu (its title is the POI one: no gastronomy string exists). */
@RunWith(RobolectricTestRunner::class)
class EditGastronomyJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun createAGastronomyEntryThroughItsEditorAndTheMapsPicker() {
        val entry = server.createOnMap(R.menu.create_facility_menu, R.id.item_create_gastronomy, "Kargsee hut kitchen", 47.433, "gastronomies", EditGastronomyViewModel::class.java, "New point of interest")
        val stored = RepositoryManager.instance(RuntimeEnvironment.getApplication()).gastronomies.load(entry.id).sync()!!
        assertEquals("Kargsee hut kitchen", stored.title)
        assertEquals(47.433, stored.point.latitude, 1e-9)
    }
}

/** E1 as a user reaches it: the Categories' Facilities search offers its create menu to anna (who may create); a finger on New facility opens the editor's picker. */
@RunWith(RobolectricTestRunner::class)
class EditFacilityMenuJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun theFacilitiesSearchOffersNewFacility() {
        // anna may create content (her synced profile's permission)
        val application = RuntimeEnvironment.getApplication()
        assertTrue(OAX(application).communityX().user().login("anna", "alpenrose").sync()!!.isSuccess)
        SyncJobsTest.sync(RepositoryManager.instance(application), Repository.Type.USER_PROFILE)
        val app = AppRun()
        app.drawer(R.id.menu_item_content_types)
        app.await("content types") { app.shown("Facilities") }
        app.tap("Facilities", app.module.requireView())
        app.await("facilities") { app.module is MapSearchFragment && app.shown("List") }
        app.tap("List", app.module.requireView())
        val item = { app.views().lastOrNull { it.id == R.id.item_create_facility && it.isShown } }
        app.await("create menu") { item() != null }
        // the search field drawn along the toolbar leaves the item's taps to it
        val at = IntArray(2).also { item()!!.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            app.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + item()!!.width / 2f, at[1] + item()!!.height / 2f, 0))
        }
        app.await("facility editor's picker") { (app.module as? GeometryPickerModuleFragment)?.targetFragment is EditFacilityModuleFragment }
    }
}

/** The app started with bernd logged in, once it knows him. */
internal fun loggedIn(): AppRun {
    val oa = OAX(RuntimeEnvironment.getApplication())
    assertTrue(CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()!!.isSuccess)
    return AppRun().also {
        it.tick = Duration.ofMillis(25)
        it.await("logged in") { UserRepositoryLiveData.getInstance(it.activity.application).value != null }
    }
}

/** Creates through the editor the menu item opens: it has no location yet, so it goes on to the map's picker first. */
private fun StandInServer.createOnMap(menu: Int, item: Int, title: String, lat: Double, type: String, model: Class<out EditOoiViewModel<*, *>>, editorTitle: String): OoiDetailed {
    val app = loggedIn()
    app.createFromMenu(menu, item)
    val editor = app.pickOnMap(lat)
    assertTrue(app.texts().toString(), app.shown(editorTitle))
    val vm = ViewModelProvider(editor).get(model)
    app.saveWithText(editor, R.id.edit_title, title)
    // the save asked for a sync: the stand-in holds bernd's new object
    awaitSynced(app, type, title)
    return vm.ooi.value!!
}

/** The editor just opened went on to the picker (it can't save yet, nor can the picker an empty pick); a long-press picks. */
internal fun AppRun.pickOnMap(lat: Double): EditOoiModuleFragment<*, *> {
    await("picker") { module is GeometryPickerModuleFragment }
    val picker = module as GeometryPickerModuleFragment
    val editor = picker.targetFragment as EditOoiModuleFragment<*, *>
    val pickerSave = picker.requireView().findViewById<View>(R.id.button_save)
    assertFalse(pickerSave.isEnabled)

    val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
    await("map") { map.childFragmentManager.findFragmentByTag("map_box_fragment")?.view != null }
    val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
    assertTrue(map.onMapLongPressed(mapBox, LatLng(lat, 11.078)))
    await("pick") { pickerSave.isEnabled }
    // leaving with a pick asks first; its Cancel stays on the picker
    back()
    val exit = fragment(AlertDialogFragment::class.java)!!
    views(exit.dialog!!.window!!.decorView).first { it is Button && it.text == "Cancel" }.performClick()
    await("exit dialog gone") { fragment(AlertDialogFragment::class.java) == null }
    assertTrue(module === picker && pickerSave.isEnabled)
    pickerSave.performClick()
    await("editor again") { module === editor && editor.view != null }
    return editor
}

/** The object of bernd's that the stand-in holds in this collection with this text, once synced. */
internal fun StandInServer.awaitSynced(app: AppRun, type: String, text: String): String {
    val held = { state<Map<String, Map<String, Any>>>("sync.collections.1002") { mutableMapOf() }[type]?.values?.map { it.toString() }.orEmpty() }
    try {
        app.await("$type synced with '$text'") { held().any { it.contains(text) } }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; the stand-in holds ${held()}")
    }
    return held().first { it.contains(text) }
}

/** Types into the editor's text field, waits until it may save, and saves. */
internal fun AppRun.saveWithText(editor: EditOoiModuleFragment<*, *>, field: Int, text: String) {
    (editor.requireView().findViewById<View>(field).let { it as? EditText ?: views(it).first { v -> v is EditText } } as EditText).setText(text)
    await("saveable") { editor.requireView().findViewById<View>(R.id.button_left).isEnabled }
    editor.requireView().findViewById<View>(R.id.button_left).performClick()
    await("closed") { activity.currentModule !== editor }
}
