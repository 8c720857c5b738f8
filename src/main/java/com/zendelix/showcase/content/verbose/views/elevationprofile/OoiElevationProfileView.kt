/*
 * Stacks a text line above a 160 dp elevation profile and keeps the text set to the label of the
 * point the profile reports. bind feeds tours and tracks into the profile and hides the view for
 * any other object. Further listeners come from setListener or from a Configuration.
 * defaultConfiguration pairs a DefaultListener, which moves the fragment's map camera to the
 * touched point, with touch-everywhere interaction.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.formatter.Formatter
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.VerboseContentBinder
import com.zendelix.showcase.framework.ModuleFragment

/**
 * The elevation profile of a tour or track, with the distance and elevation of the touched point
 * above it. It hides itself for other objects.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), VerboseContentBinder {

    /**
     * Opened while the user touches the profile; the touched point goes to the module's map.
     */
    open class DefaultListener(private val fragment: ModuleFragment?) : ElevationProfileView.Listener {
        /**
         * These are hooks for subclasses, called on touch down and touch up of the profile; they
         * do nothing by default.
         */
        open fun onOpened() {}
        open fun onClosed() {}

        override fun onTouchDown() = onOpened()
        override fun onTouchUp() = onClosed()
        override fun onPositionChanged(position: ApiLocation, text: String) {
            // With no fragment nothing moves. When the controller handed back is null, the camera
            // is left alone.
            fragment?.requestMapResult { controller -> controller?.moveCamera(position) }
        }
    }

    class Configuration(val listener: ElevationProfileView.Listener?, val interactionMode: ElevationProfileView.InteractionMode)

    private val positionText = TextView(context)
    private val profile = ElevationProfileView(context)

    init {
        orientation = VERTICAL
        addView(positionText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(profile, LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 160)))
        /**
         * Registered in init, ahead of any listener added later, so the position text follows the
         * profile whichever configuration is set.
         */
        profile.addListener(object : ElevationProfileView.Listener {
            override fun onTouchDown() {}
            override fun onTouchUp() {}
            override fun onPositionChanged(position: ApiLocation, text: String) {
                positionText.text = text
            }
        })
    }

    fun setSimplificationEnabled(enabled: Boolean) = profile.setSimplificationEnabled(enabled)

    fun setListener(listener: ElevationProfileView.Listener) = profile.addListener(listener)

    fun setConfiguration(configuration: Configuration) {
        // A null listener leaves the listeners as they are; only the interaction mode changes.
        configuration.listener?.let { profile.addListener(it) }
        profile.setInteractionMode(configuration.interactionMode)
    }

    /** Marks the part between the two fractions (0 to 1) of the length. */
    fun setCropRange(start: Double, end: Double) = profile.setRange(start, end)

    override fun bind(oax: OAX, glide: GlideRequests, formatter: Formatter, ooi: OoiDetailed) {
        when (ooi) {
            is Tour -> profile.setData(ooi)
            is Track -> profile.setData(ooi)
        }
        // Any object other than a tour or track is hidden without clearing the profile's earlier
        // data.
        visibility = if (ooi is Tour || ooi is Track) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun defaultConfiguration(fragment: ModuleFragment?) =
            Configuration(DefaultListener(fragment), ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE)
    }
}
