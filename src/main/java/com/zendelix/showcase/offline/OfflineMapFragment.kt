/*
 * Shows a saved map area with its title placed at the top centre. onCreateView builds only the
 * title. onResume makes the map visible, announces this screen as shown and zooms onto the bounds
 * stored by newInstance. onPause announces the screen as gone. The bounds travel as an array of
 * four doubles and are read back by position.
 */
package com.zendelix.showcase.offline

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ScreenChangeReceiver

/**
 * Shows a saved map area: the map, fullscreen with its own compass (MapFragment hears this screen
 * come and go), moved onto the area, with the area's title on top.
 */
class OfflineMapFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = FrameLayout(requireContext())
        // The title can be null when the snippet had none, and the text then stays empty.
        layout.addView(TextView(requireContext()).apply { text = arguments?.getString(ARG_TITLE) },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        onViewAttached(layout)
        return layout
    }

    override fun onResume() {
        super.onResume()
        mapControl.setMapVisible(true)
        ScreenChangeReceiver.send(requireContext(), OfflineMapFragment::class.java, true)
        // Without stored bounds (a null bbox) the map is shown but not moved. With bounds, the
        // zoom runs on every resume, so coming back to this screen moves the map onto the area
        // again.
        arguments?.getDoubleArray(ARG_BOUNDS)?.let { b ->
            mapControl.fetchMapBox { controller -> controller?.zoomTo(BoundingBox(b[0], b[1], b[2], b[3])) }
        }
    }

    override fun onPause() {
        super.onPause()
        // This is the counterpart of the true sent in onResume, so listeners see the screen leave
        // on each pause.
        ScreenChangeReceiver.send(requireContext(), OfflineMapFragment::class.java, false)
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_BOUNDS = "bounds"

        @JvmStatic
        fun newInstance(title: String?, bbox: BoundingBox?): OfflineMapFragment = OfflineMapFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                bbox?.let {
                    // The order south-west latitude, south-west longitude, north-east latitude,
                    // north-east longitude must match the positions onResume reads into
                    // BoundingBox.
                    putDoubleArray(ARG_BOUNDS, doubleArrayOf(it.southWest.latitude, it.southWest.longitude,
                        it.northEast.latitude, it.northEast.longitude))
                }
            }
        }
    }
}
