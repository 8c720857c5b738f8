/*
 * Shows an object's community statistics as key-value rows: the rating, the number of ratings and
 * the number of conditions. canHandle requires community info, and newInstance stores the object's
 * id under "statistics_ooi_id" beside the title.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import com.zendelix.showcase.framework.animation.Transitions

class StatisticsModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        val info = detailed.communityInfo ?: return
        // Uses one decimal in the device locale, so 4.26 becomes "4.3", or "4,3" where the locale
        // uses a comma separator.
        addKeyValueView(R.string.rating, String.format(java.util.Locale.getDefault(), "%.1f", info.rating))
        addKeyValueView(R.string.rating_count, info.ratingCount.toString())
        addKeyValueView(R.string.conditions, info.conditionCount.toString())
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            detailed.communityInfo != null

        @JvmStatic
        fun newInstance(context: Context, ooiId: String): StatisticsModuleFragment = StatisticsModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.statistics)
                putString("statistics_ooi_id", ooiId)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
