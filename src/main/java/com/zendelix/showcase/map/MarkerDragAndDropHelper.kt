package com.zendelix.showcase.map

import android.content.Context
import com.zendelix.showcase.framework.util.LocationConverter.toLatLng
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import android.graphics.PointF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.map.geojson.FeatureFactory
import com.zendelix.showcase.map.content.MapContent

/**
 * Helper class for draggable map markers (placed GeoJSON styled snippets)
 */
class MarkerDragAndDropHelper(
    private val context: Context,
    private val mapboxMap: MapboxMap,
    private val mapView: MapView,
    private val mapInteraction: MapBoxFragment.MapBoxController,
    private val callback: Callback?
) {

    /**
     * onGeoJsonMarkerWillDrag can veto a drag by returning false, and it is called before any map
     * state changes. onGeoJsonMarkerDragged receives the snippet as it was before the move, with
     * its old and new positions.
     */
    interface Callback {
        fun onGeoJsonMarkerWillDrag(snippet: OoiSnippet, from: LatLng): Boolean
        fun onGeoJsonMarkerDragged(snippet: OoiSnippet, from: LatLng, to: LatLng)
    }

    /**
     * Returns true only when a drag has started. It returns false when no marker-styled snippet or
     * style image is found, or when the callback vetoes, so the long click is left unhandled.
     */
    fun handleGeoJsonLongClick(
        mapContent: MapContent?,
        point: LatLng
    ): Boolean {
        // Find a snippet at the touched location
        val tapResult = mapContent?.findSnippetAt(mapboxMap, point, true) ?: return false
        val tapSnippet = tapResult.selectedSnippet

        // Check if snippet is styled like a marker
        if (tapSnippet != null &&
            tapResult.selectedFeature?.hasProperty("marker-symbol") == true
        ) {
            val markerAssetKey = tapResult.selectedFeature!!.getStringProperty("marker-symbol")

            // Create overlay image view for the drag and drop appearance
            val drawable = mapboxMap.style?.getImage(markerAssetKey)
            if (drawable != null) {
                // Original location of the marker
                val originalLocation = tapSnippet.point

                // Let the interested components know about the start of a potential drag operation
                if (callback != null && !callback.onGeoJsonMarkerWillDrag(tapSnippet, originalLocation.toLatLng())) {
                    return false
                }

                val drawableWidth = drawable.width
                val drawableHeight = drawable.height

                val iview = ImageView(context)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Keeps force dark on API 29+ from recolouring the marker bitmap in the
                    // overlay.
                    iview.setForceDarkAllowed(false)
                }
                iview.setImageBitmap(drawable)

                // Remove styled version of the snippet
                mapInteraction.getGeoJsonContent().also {
                    // The snippet is taken out of the GeoJSON layer while dragging so only the
                    // overlay is seen. It is written back only after a valid drop.
                    mapInteraction.setGeoJsonContent(it.remove(tapSnippet))
                }

                val projection = mapboxMap.projection
                val screenPos = projection.toScreenLocation(originalLocation.toLatLng())
                iview.pivotX = 0f
                iview.pivotY = 0f
                // The image is placed with its bottom-right corner at the marker's screen point,
                // and the touch handler keeps the same placement under the finger.
                iview.x = screenPos.x - drawableWidth
                iview.y = screenPos.y - drawableHeight

                // Add the view to see the drawable moving along with touch action
                mapView.addView(iview, FrameLayout.LayoutParams(drawable.width, drawable.height))

                // Returning true for every event keeps the map from panning under the drag until
                // the listener is cleared on ACTION_UP or ACTION_CANCEL.
                mapView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        val x = event.x
                        val y = event.y

                        iview.x = x - drawableWidth
                        iview.y = y - drawableHeight

                        // Long click gesture ends with ACTION_UP or ACTION_CANCEL event
                        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                            // Disable ongoing touch handling for this view
                            mapView.setOnTouchListener(null)

                            // Delay the remove of the ImageView (otherwise there's a flickering)
                            mapView.postDelayed(object : Runnable {
                                override fun run() {
                                    mapView.removeView(iview)
                                }
                            }, 500)

                            // The marker lands under the finger, where the image's corner was
                            // placed when it was picked up.
                            val dropPossition = mapboxMap.projection.fromScreenLocation(PointF(x, y))

                            // Create changed snippet
                            val changedSnippet = tapSnippet.newBuilder()
                                .point(dropPossition.toApiLocation())
                                .build()
                            // An invalid moved snippet is neither written back nor reported.
                            // Snippets of type OTHER get a feature rebuilt from the moved snippet,
                            // and other types are updated in place.
                            if (changedSnippet.isValid) {
                                // Apply updates to the GeoJSON layer
                                if (tapSnippet.type === OoiType.OTHER) {
                                    // Update feature built from the changed snippet
                                    mapInteraction.setGeoJsonContent(
                                        mapInteraction.getGeoJsonContent().update(
                                            changedSnippet,
                                            FeatureFactory.createFeature(context, null, changedSnippet)
                                        )
                                    )
                                } else {
                                    // Update feature
                                    mapInteraction.setGeoJsonContent(mapInteraction.getGeoJsonContent().update(changedSnippet))
                                }

                                // Inform interested components about this action
                                callback?.onGeoJsonMarkerDragged(
                                    tapSnippet, originalLocation.toLatLng(), dropPossition
                                )
                            }
                        }
                        return true
                    }
                })
                return true
            }
        }

        return false
    }
}
