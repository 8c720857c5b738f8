package com.zendelix.showcase.content.edit

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.EditPoiModuleFragment
import com.zendelix.showcase.modules.GeometryPickerModuleFragment
import com.zendelix.showcase.viewmodel.EditPoiViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** E1 / E2 from the start, logged in as bernd: a POI made through its editor, an own track cropped. */
@RunWith(RobolectricTestRunner::class)
class EditJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    private fun loggedIn(): AppRun = AppRun().also {
        it.tick = Duration.ofMillis(25)
        val oa = OAX(it.activity)
        assertTrue(CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()!!.isSuccess)
    }

    @Test
    fun createAPoiThroughItsEditorAndTheMapsPicker() {
        val app = loggedIn()
        val create = Toolbar(app.activity).apply { inflateMenu(R.menu.create_facility_menu) }.menu.findItem(R.id.item_create_poi)
        assertTrue(AppNavigationUtils.handleMenuItemClick(app.module as BaseFragment, create))

        // a POI has no location yet: the editor can't save it and goes on to the picker, which can't save an empty pick
        app.await("picker") { app.module is GeometryPickerModuleFragment }
        val picker = app.module as GeometryPickerModuleFragment
        val editor = picker.targetFragment as EditPoiModuleFragment
        val vm = ViewModelProvider(editor).get(EditPoiViewModel::class.java)
        assertFalse(vm.isAlreadySaved() || vm.isSaveable)
        val pickerSave = picker.requireView().findViewById<View>(R.id.button_save)
        assertFalse(pickerSave.isEnabled)

        val map = app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        app.await("map") { map.childFragmentManager.findFragmentByTag("map_box_fragment")?.view != null }
        val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        assertTrue(map.onMapLongPressed(mapBox, LatLng(47.431, 11.078)))
        app.await("pick") { pickerSave.isEnabled }
        pickerSave.performClick()

        app.await("editor again") { app.module === editor && editor.view != null }
        editor.requireView().findViewById<View>(R.id.edit_title).let { it as? EditText ?: app.views(it).first { v -> v is EditText } as EditText }
            .setText("Spring by the Kargsee")
        app.await("saveable") { editor.requireView().findViewById<View>(R.id.button_left).isEnabled }
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        app.await("closed") { app.module !== editor }

        val id = vm.ooi.value!!.id
        val stored = RepositoryManager.instance(app.activity).pois.load(id).sync()!!
        assertEquals("Spring by the Kargsee", stored.title)
        assertEquals(47.431, stored.point.latitude, 1e-9)
        // the save asked for a sync: the stand-in holds bernd's new POI
        app.await("synced") {
            server.state<Map<String, Map<String, Any>>>("sync.collections.1002") { mutableMapOf() }["pois"]?.values
                ?.any { it.toString().contains("Spring by the Kargsee") } == true
        }
    }
}
