package com.zendelix.showcase.map

import android.Manifest
import android.content.BroadcastReceiver
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.modules.AdditionalMapDataModuleFragment
import com.zendelix.showcase.offline.OfflineDownloadRequest
import com.zendelix.showcase.offline.OfflineSettings
import com.zendelix.showcase.offline.SaveOfflineService
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.mountnpass.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.map.items.MapLayerBanner
import com.zendelix.showcase.content.verbose.VerboseDialogFragment
import com.zendelix.standin.StandInServer
import com.zendelix.standin.wear.Watch
import com.zendelix.wearcommunication.payloads.MapDetails
import com.zendelix.wearcommunication.payloads.WearInitPayload
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.map.TileRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    private val server = StandInServer.start()

    @Before
    fun reset() {
        server.reset()
        // Crashlytics wraps the JVM's default handler, which a test run has none of
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
    }

    @After
    fun unpair() = Watch.connect(false)

    private companion object {
        fun View.find(test: (View) -> Boolean): View? = if (test(this)) this
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(test) } }
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    private class Map(val activity: MainActivity, val fragment: MapFragment, val box: MapBoxFragment) {
        val mapboxMap: MapboxMap
            get() {
                var map: MapboxMap? = null
                (box.requireView().find { it is MapView } as MapView).getMapAsync { map = it }
                return map!!
            }
    }

    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 100) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
    }

    private fun openMap(): Map {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_map
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        val box = fragment.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        // the map configuration comes from the server on a worker thread
        waitFor { box.isMapReady }
        return Map(activity, fragment, box)
    }

    private fun MainActivity.clickMenuItem(id: Int) {
        window.decorView.find { (it.tag as? MenuItem)?.itemId == id }!!.performClick()
        idle()
    }

    private fun MapLayerBanner.click(title: String) {
        var item = requireView().find { (it as? TextView)?.text?.toString() == title }!!
        while ((item.parent as View) !is RecyclerView) item = item.parent as View
        item.performClick()
        idle()
    }

    @Test
    fun theMapShowsItsButtonsSwitchesStylesAndServesTheWatch() {
        Watch.connect(true)
        val map = openMap()
        assertTrue(map.box.isMapReady)
        val view = map.fragment.requireView()
        // B1: the compass (north up: full size) opens the fullscreen map
        view.findViewById<View>(R.id.button_compass).performClick()
        idle()
        assertTrue(map.activity.currentModule is FullscreenMapFragment && map.fragment.isFullscreen)
        map.activity.onBackPressed()
        idle()

        // B4: the layer banner switches the style; the Pro overlay stays locked
        view.findViewById<View>(R.id.button_map_layer_selection).performClick()
        idle()
        val banner = map.activity.currentModule!!.childFragmentManager.findFragmentByTag(MapLayerBanner::class.java.name) as MapLayerBanner
        banner.click("Winter")
        waitFor { map.mapboxMap.style?.uri == server.url("/map/style/winter.json") }
        assertEquals(server.url("/map/style/winter.json"), map.mapboxMap.style!!.uri)
        banner.click("Slopes")
        assertEquals(server.url("/map/style/winter.json"), map.mapboxMap.style!!.uri)

        // B8: the watch got the map style, gets a tile of it and the session
        val styles = Watch.received().filter { it.path == MapDetailsWearRequest.PATH }.map { MapDetails.fromBytes(it.payload).style }
        assertEquals(listOf("/map/style/summer.json", "/map/style/winter.json").map { server.url(it) }, styles.distinct())
        val tile = Watch.request(TileRequest.PATH, TileRequest.TileDetails(styles[1], 8716, 5762, 14).toBytes())
        val session = Watch.request(WearInitPayload.PATH, ByteArray(0))
        waitFor { Watch.received().any { it.requestId == session } }
        val png = Watch.received().first { it.requestId == tile }.payload
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(256, bitmap.width)
        assertEquals(256, bitmap.height)
        // logged out: the init answer carries no session
        assertEquals("{}", String(Watch.received().first { it.requestId == session }.payload))
    }

    @Test
    fun myMapAndSkylineOpenFromTheMapsOptions() {
        val map = openMap()
        val options = map.fragment.requireView().findViewById<View>(R.id.button_additional_map_options)
        assertEquals(View.VISIBLE, options.visibility)
        options.performClick()
        idle()
        map.activity.clickMenuItem(R.id.map_my_map)
        assertTrue("" + map.activity.currentModule, map.activity.currentModule is AdditionalMapDataModuleFragment)
        map.activity.onBackPressed()
        idle()
        options.performClick()
        idle()
        map.activity.clickMenuItem(R.id.map_skyline)
        assertTrue(map.fragment.childFragmentManager.findFragmentByTag("dialog_skyline_not_compatible") != null)

        // a device with camera and sensors, both permissions and a fix outside the project region
        val app = map.activity.application
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE)) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun fixAt(latitude: Double, longitude: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() })
        fixAt(48.14, 11.58)
        options.performClick()
        idle()
        map.activity.clickMenuItem(R.id.map_skyline)
        assertTrue(map.fragment.childFragmentManager.findFragmentByTag("dialog_skyline_outside_bounds") != null)
        fixAt(47.42, 10.98)
        options.performClick()
        idle()
        map.activity.clickMenuItem(R.id.map_skyline)
        // inside the region the Pro check stays in force: the knowledge pages, no Skyline
        assertTrue(map.fragment.childFragmentManager.fragments.last() is VerboseDialogFragment)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aMapAreaIsSavedForOfflineUse() {
        val map = openMap()
        map.fragment.requireView().findViewById<View>(R.id.button_offline_mode).performClick()
        assertTrue(OfflineSettings.offlineModeEnabled(map.activity))
        map.fragment.withMapBoxFragment { c -> c!!.moveCameraToBounds(BoundingBox(47.40, 10.95, 47.45, 11.02)) }
        map.activity.navigateTo(OfflineDownloadRequest.create(), null)
        idle()
        val button = (map.activity.currentModule!!.requireView() as ViewGroup).getChildAt(0)
        button.performClick()
        idle()
        val app = shadowOf(map.activity.application)
        val intent = app.nextStartedService
        assertTrue("" + ShadowToast.getTextOfLatestToast() + map.activity.currentModule, intent != null)
        val outcomes = mutableListOf<String>()
        LocalBroadcastManager.getInstance(map.activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, i: Intent) { outcomes.add(i.action!!) }
        }, IntentFilter().apply { addAction(SaveOfflineService.DOWNLOAD_SUCCESS); addAction(SaveOfflineService.DOWNLOAD_FAIL) })
        Robolectric.buildService(SaveOfflineService::class.java, intent).create().startCommand(0, 1)
        for (i in 0 until 100) { if (outcomes.isNotEmpty()) break; idle(); Thread.sleep(100) }
        assertEquals(listOf(SaveOfflineService.DOWNLOAD_SUCCESS), outcomes)
        val saved = RepositoryManager.instance(map.activity).offlineMaps.loadOfflineMaps().sync()!!
        assertEquals(listOf("offline content"), saved.map { it.title })
    }
}
