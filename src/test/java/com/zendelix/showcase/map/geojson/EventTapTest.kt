/*
 * Builds a bare Mapbox map in a plain activity with an empty style and centres it at zoom 14 on
 * one event's point. It then checks that SnippetLayerManager, once given that event, resolves a
 * tap on the same coordinates to the event. The main looper is idled after getMapAsync and after
 * setStyle, so that their callbacks have run before the map is used.
 */
package com.zendelix.showcase.map.geojson

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.showcase.map.style.MapStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventTapTest {
    @Test
    fun tapOnEventSelectsIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Mapbox.getInstance(activity.applicationContext, null)
        val mapView = MapView(activity)
        // The map view gets a fixed 800 × 1200 size and layout, so the camera and the tap have a
        // real viewport to project onto.
        activity.setContentView(mapView, FrameLayout.LayoutParams(800, 1200))
        mapView.layout(0, 0, 800, 1200)
        var map: MapboxMap? = null
        mapView.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        val mapboxMap = map!!
        // A version 8 style with no sources or layers, so only the manager's own layers are on the
        // map.
        mapboxMap.setStyle(Style.Builder().fromJson("""{"version":8,"sources":{},"layers":[]}"""))
        shadowOf(Looper.getMainLooper()).idle()
        val point = ApiLocation(47.44, 11.02)
        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), 14.0))
        val event = EventSnippet.builder().id("event-1").title("Fest").point(point).build()
        val manager = SnippetLayerManager()
        // The event is applied to the manager, the layers are prepared, and updateLayers adds them
        // to mapboxMap. Only after all three steps is the lookup done.
        manager.newBuilder().addEvent(event).applyOnMainThread(activity, "test")
        manager.prepareLayers(activity)
        manager.updateLayers(null, MapStyle(null, null, emptyList()), mapboxMap, null)
        val tap = manager.findSnippetAt(mapboxMap, LatLng(point.latitude, point.longitude))
        assertEquals("event-1", tap?.selectedSnippet?.id)
    }
}
