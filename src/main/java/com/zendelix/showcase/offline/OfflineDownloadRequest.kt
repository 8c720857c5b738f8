package com.zendelix.showcase.offline

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.ModuleFragment

/**
 * Asks to save the visible map area for offline use: the map stays visible above, the download
 * button starts SaveOfflineService for the area and goes back. Areas wider than about a degree
 * (zoom too small) are refused with a hint.
 */
class OfflineDownloadRequest : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
        }
        layout.addView(Button(context).apply {
            setText(R.string.download)
            setOnClickListener { requestDownload() }
        })
        onViewAttached(layout)
        return layout
    }

    private fun requestDownload() {
        mapControl.fetchMapBox { controller ->
            val bounds = controller?.visibleBounds
            val context = context ?: return@fetchMapBox
            if (bounds == null || bounds.northEast.latitude - bounds.southWest.latitude > MAX_SPAN
                || bounds.northEast.longitude - bounds.southWest.longitude > MAX_SPAN) {
                Toast.makeText(context, R.string.alert_offline_download_zoom, Toast.LENGTH_LONG).show()
                return@fetchMapBox
            }
            SaveOfflineService.start(context, bounds, getString(R.string.offline_content))
            navigateBack()
        }
    }

    companion object {
        private const val MAX_SPAN = 1.0

        @JvmStatic
        fun create(): OfflineDownloadRequest = OfflineDownloadRequest()
    }
}
