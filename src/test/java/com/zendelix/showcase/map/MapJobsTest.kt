package com.zendelix.showcase.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.VerboseDialogFragment
import com.zendelix.showcase.map.items.MapLayerBanner
import com.zendelix.showcase.modules.AdditionalMapDataModuleFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.MapSearchFragment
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    private val server = StandInServer.start()
    private lateinit var app: AppRun

    @Before
    fun reset() = server.reset()

    @After
    fun unpair() = Watch.connect(false)

    private val fragment get() = app.activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
    private val box get() = fragment.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
    private val mapView get() = app.views(box.requireView()).first { it is MapView } as MapView
    private val mapboxMap: MapboxMap
        get() {
            var map: MapboxMap? = null
            mapView.getMapAsync { map = it }
            return map!!
        }

    /** The app from its start, on the map module (the map configuration comes from the server). */
    private fun openMap() {
        app = AppRun()
        app.bottomBar(R.id.menu_item_map)
        app.await("the map") { box.isMapReady }
    }

    private fun clickMenuItem(id: Int) {
        app.views().first { (it.tag as? MenuItem)?.itemId == id }.performClick()
        app.idle()
    }

    private fun MapLayerBanner.click(title: String) {
        var item = app.views(requireView()).first { (it as? TextView)?.text?.toString() == title }
        while ((item.parent as View) !is RecyclerView) item = item.parent as View
        item.performClick()
        app.idle()
    }

    private fun rendered(): List<Feature> = mapboxMap.queryRenderedFeatures(RectF(0f, 0f, mapView.width.toFloat(), mapView.height.toFloat()))

    private fun Feature.onScreen(): PointF = (geometry() as Point).let { mapboxMap.projection.toScreenLocation(LatLng(it.latitude(), it.longitude())) }

    /** A finger on the map: down, held, moved, up; then the looper runs past the tap's timeouts. */
    private fun touch(at: PointF, holdMillis: Long = 50, to: PointF = at) {
        val looper = shadowOf(Looper.getMainLooper())
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: PointF) = mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0))
        send(MotionEvent.ACTION_DOWN, at)
        looper.idleFor(Duration.ofMillis(holdMillis))
        if (to != at) send(MotionEvent.ACTION_MOVE, to)
        send(MotionEvent.ACTION_UP, to)
        looper.idleFor(Duration.ofMillis(600))
    }

    /** A finger on the middle of the view, through the window's views. */
    private fun finger(on: View) {
        val at = IntArray(2).also { on.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            app.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + on.width / 2f, at[1] + on.height / 2f, 0))
        }
        app.idle()
    }

    @Test
    fun theResultsAroundHereComeOntoTheMapAreTappedAndDragged() {
        openMap()
        // B2: the results around here show on the map, those close together in a cluster at the region's zoom
        app.await("Around here") { app.shown("Around here") }
        assertEquals(emptyList<View>(), app.over(app.find("Around here")))
        app.tap("Around here")
        app.await("markers") { rendered().any { it.getBooleanProperty("cluster") ?: false } }
        // the compass and "Search here" lie clear of the search and filter panels
        assertEquals(emptyList<View>(), app.over(fragment.requireView().findViewById(R.id.fab)) + app.over(app.find("Search here")))
        val cluster = rendered().first { it.getBooleanProperty("cluster") ?: false }
        val results = app.fragment(SnippetListFragment::class.java)!!.snippets.filter { it.point != null }
        assertEquals(results.size, rendered().sumOf { it.getNumberProperty("point_count")?.toInt() ?: 1 })

        // B3: a tapped cluster lists its snippets
        touch(cluster.onScreen())
        app.await("the cluster's snippets") {
            app.fragment(ClusterSnippetDialog::class.java)?.view?.findViewById<TextView>(R.id.text_count)?.text == "${cluster.getNumberProperty("point_count")}"
        }
        app.fragment(ClusterSnippetDialog::class.java)!!.dismiss()
        app.idle()

        // zoomed in, a tapped marker selects its snippet: it becomes the placed (draggable) marker
        box.requestController { it!!.moveCameraToBounds(BoundingBox(47.40, 10.95, 47.50, 11.13)) }
        app.idle()
        val hut = rendered().first { it.getStringProperty("id") == "2006" }
        touch(hut.onScreen())
        app.await("the hut selected") { rendered().any { it.getStringProperty("id") == "2006" && it.getBooleanProperty("draggable") == true } }
        app.await("the hut's card") { app.fragment(MapSnippetFragment::class.java)?.view?.let { app.texts(it).firstOrNull() } == "Kargauer Hütte" }

        // the selected marker is dragged 40 px to the right and stays where it is dropped
        val from = rendered().first { it.getStringProperty("id") == "2006" }.onScreen()
        val to = PointF(from.x + 40, from.y)
        touch(from, 1000, to)
        val dropped = rendered().first { it.getStringProperty("id") == "2006" }.onScreen()
        assertEquals(to.x, dropped.x, 1f)
        assertEquals(to.y, dropped.y, 1f)
        // the card lies over the map's controls; a tap on it opens the object's page and closes it
        val card = app.fragment(MapSnippetFragment::class.java)!!
        assertEquals(emptyList<View>(), app.over(card.requireView()))
        card.requireView().performClick()
        app.idle()
        assertTrue("" + app.module, app.module is DetailPageFragment && card.snippet == null)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the phone of the start command (on a smaller one the buttons below the panels meet)
    fun theMapShowsItsButtonsSwitchesStylesAndServesTheWatch() {
        Watch.connect(true)
        openMap()
        assertEquals(emptyList<Feature>(), rendered())
        val view = fragment.requireView()
        // B1: the map's buttons show, neither under the action bar nor under the module's empty containers
        for (id in listOf(R.id.fab, R.id.button_map_layer_selection, R.id.button_additional_map_options, R.id.button_location, R.id.button_tourplanner)) {
            assertEquals(emptyList<View>(), app.over(view.findViewById<View>(id)))
        }
        // B1: a finger on the compass (north up: full size) opens the fullscreen map
        finger(view.findViewById(R.id.fab))
        assertTrue(app.module is FullscreenMapFragment && fragment.isFullscreen)
        app.back()
        assertTrue(app.module is MapSearchFragment && !fragment.isFullscreen)
        // after a tap on an empty place and Back the map is still there
        touch(PointF(mapView.width / 2f, mapView.height / 2f))
        app.back()
        assertTrue(app.module is MapSearchFragment && app.activity.findViewById<View>(R.id.map_fragment_container).isShown)

        // B4: the layer banner switches the style; the Pro overlay stays locked
        view.findViewById<View>(R.id.button_map_layer_selection).performClick()
        app.idle()
        val banner = app.module.childFragmentManager.findFragmentByTag(MapLayerBanner::class.java.name) as MapLayerBanner
        // usable rows at full strength, the locked one dimmed
        fun title(text: String) = app.views(banner.requireView()).first { (it as? TextView)?.text?.toString() == text }
        assertEquals(listOf(1f, 1f, 0.3f), listOf("Summer", "Winter", "Slopes").map { title(it).alpha })
        banner.click("Winter")
        app.await("the winter style") { mapboxMap.style?.uri == server.url("/map/style/winter.json") }
        // B2: the winter style brings the avalanche reports onto the map
        box.requestController { it!!.moveCameraToBounds(BoundingBox(47.40, 10.95, 47.50, 11.13)) }
        app.await("the avalanche reports") { rendered().map { it.getStringProperty("id") }.sorted() == listOf("2013", "2014") }
        banner.click("Slopes")
        assertEquals(server.url("/map/style/winter.json"), mapboxMap.style!!.uri)

        // B8: the watch got the map style, gets a tile of it and the session
        val styles = Watch.received().filter { it.path == MapDetailsWearRequest.PATH }.map { MapDetails.fromBytes(it.payload).style }
        assertEquals(listOf("/map/style/summer.json", "/map/style/winter.json").map { server.url(it) }, styles.distinct())
        val tile = Watch.request(TileRequest.PATH, TileRequest.TileDetails(styles[1], 8716, 5762, 14).toBytes())
        val session = Watch.request(WearInitPayload.PATH, ByteArray(0))
        app.await("the session") { Watch.received().any { it.requestId == session } }
        val png = Watch.received().first { it.requestId == tile }.payload
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(256, bitmap.width)
        assertEquals(256, bitmap.height)
        // logged out: the init answer carries no session
        assertEquals("{}", String(Watch.received().first { it.requestId == session }.payload))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the phone of the start command (on a smaller one the dial's items have no room)
    fun myMapAndSkylineOpenFromTheMapsOptions() {
        openMap()
        val options = fragment.requireView().findViewById<View>(R.id.button_additional_map_options)
        assertEquals(View.VISIBLE, options.visibility)
        options.performClick()
        app.idle()
        // the speed dial lays its items out above its button, with room for them
        assertTrue(listOf("My Map", "Skyline", "Buddy Beacon").all { title -> app.views().any { it is TextView && it.text == title && it.isShown && it.height > 0 } })
        clickMenuItem(R.id.map_my_map)
        assertTrue("" + app.module, app.module is AdditionalMapDataModuleFragment)
        app.back()
        options.performClick()
        app.idle()
        clickMenuItem(R.id.map_skyline)
        assertTrue(fragment.childFragmentManager.findFragmentByTag("dialog_skyline_not_compatible") != null)

        // a device with camera and sensors, both permissions and a fix outside the project region
        val application = app.activity.application
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val sensors = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE)) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
        }
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun fixAt(latitude: Double, longitude: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() })
        fixAt(48.14, 11.58)
        options.performClick()
        app.idle()
        clickMenuItem(R.id.map_skyline)
        assertTrue(fragment.childFragmentManager.findFragmentByTag("dialog_skyline_outside_bounds") != null)
        fixAt(47.42, 10.98)
        options.performClick()
        app.idle()
        clickMenuItem(R.id.map_skyline)
        // inside the region the Pro check stays in force: the knowledge pages, no Skyline
        assertTrue(fragment.childFragmentManager.fragments.last() is VerboseDialogFragment)
        assertNull(shadowOf(application).nextStartedActivity)

        // tracking the location, the camera follows the later fixes
        fragment.requireView().findViewById<View>(R.id.button_location).performClick()
        app.idle()
        fixAt(47.445, 11.055)
        app.await("the camera at the new fix") { mapboxMap.cameraPosition.target.let { Math.abs(it.latitude - 47.445) < 1e-6 && Math.abs(it.longitude - 11.055) < 1e-6 } }
    }
}
