/*
 * Shows a details section: category and primary region rows for any object, then tour metric rows
 * when the object is also a TourSnippet with metrics. Each row is added only for a value that is
 * set.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.showcase.framework.animation.Transitions

class OoiDetailedDetailsModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        detailed.category?.title?.let { addKeyValueView(R.string.category, it) }
        detailed.primaryRegion?.title?.let { addKeyValueView(R.string.region, it) }
        // Objects that are not a TourSnippet, or have no metrics, stop after the category and
        // region rows.
        val metrics = (detailed as? TourSnippet)?.metrics ?: return
        val format = com.zendelix.formatter.Formatter.create(requireContext())
        // Length goes through the map-scale formatter as a Double, and duration uses the minimal
        // minutes. Ascent, descent and both altitudes are formatted from meters.
        metrics.length?.let { addKeyValueView(R.string.length, format.lengthFormatter.formatMapScale(it.toDouble())) }
        metrics.duration?.let { addKeyValueView(R.string.duration, format.timeFormatter.fromMinutes(it.minimal).formatDuration()) }
        metrics.elevation?.ascent?.let { addKeyValueView(R.string.ascent, format.altitudeFormatter.fromMeters(it)) }
        metrics.elevation?.descent?.let { addKeyValueView(R.string.descent, format.altitudeFormatter.fromMeters(it)) }
        metrics.elevation?.maxAltitude?.let { addKeyValueView(R.string.highest_point, format.altitudeFormatter.fromMeters(it)) }
        metrics.elevation?.minAltitude?.let { addKeyValueView(R.string.lowest_point, format.altitudeFormatter.fromMeters(it)) }
    }

    companion object {

        /**
         * Checks the same three sources as handleAsDetailed, so the module appears whenever at
         * least one of them is present.
         */
        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            detailed.category != null || detailed.primaryRegion != null || (detailed as? TourSnippet)?.metrics != null

        @JvmStatic
        fun newInstance(context: Context): OoiDetailedDetailsModuleFragment = OoiDetailedDetailsModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.details)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
