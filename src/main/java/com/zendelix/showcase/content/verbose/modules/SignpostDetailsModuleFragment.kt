/*
 * Shows a facility's signpost data as key-value rows: its location number, the pole type's title
 * and the reachability type's title. canHandle accepts only facilities carrying signpost info, and
 * newInstance stores the title resource under "module_title_id" and sets an enter transition from
 * Gravity.END.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.showcase.framework.animation.Transitions

class SignpostDetailsModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        // Any object that is not a Facility adds nothing. Each row below is added only when its
        // whole chain of values is non-null, so a signpost without a pole skips just that row.
        val facility = detailed as? Facility ?: return
        facility.locationNumber?.let { addKeyValueView(R.string.location_number, it) }
        facility.signpostInfo?.pole?.poleType?.title?.let { addKeyValueView(R.string.signpost, it) }
        facility.signpostInfo?.reachabilityType?.title?.let { addKeyValueView(R.string.reachability, it) }
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            (detailed as? Facility)?.signpostInfo != null

        @JvmStatic
        fun newInstance(context: Context): SignpostDetailsModuleFragment = SignpostDetailsModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.signpost)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
