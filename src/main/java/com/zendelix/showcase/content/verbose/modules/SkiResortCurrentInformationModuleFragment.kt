/*
 * Shows a ski resort's current state as key-value rows: whether it is open, the snowfall at the
 * top, and how many of its lifts are open. canHandle accepts any SkiResort, and newInstance stores
 * the title resource and sets an enter transition from Gravity.END.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.showcase.framework.animation.Transitions

class SkiResortCurrentInformationModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        val resort = detailed as? SkiResort ?: return
        // Only OpenState.CLOSED reads as closed; every other state, a null one included, is shown
        // as opened.
        addKeyValueView(R.string.open, getString(if (resort.openState == OpenState.CLOSED) R.string.openedState_closed else R.string.openedState_opened))
        // A missing snow report is formatted as 0 rather than hiding the row.
        addKeyValueView(R.string.snowfall, com.zendelix.formatter.Formatter.create(requireContext()).altitudeFormatter.snowfall(resort.snowInfo?.snowfallTotalTop ?: 0))
        // The row reads open over total, so 12 of 20 lifts gives "12/20". It is left out when
        // there is no lift info.
        resort.liftsInfo?.let { addKeyValueView(R.string.lifts, "${it.open}/${it.total}") }
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            detailed is SkiResort

        @JvmStatic
        fun newInstance(context: Context): SkiResortCurrentInformationModuleFragment = SkiResortCurrentInformationModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.current_information)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
