/*
 * Lists every entry of the object's "dates" field as a row labelled with the all-dates string; the
 * module is offered only when that list is non-empty.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import com.zendelix.showcase.framework.animation.Transitions

class AllDatesModuleFragment : OoiContentModuleFragment() {

    /**
     * Entries may be maps or plain values. A map's "begin" is used, and a map without one shows
     * its whole text because the entry itself is the fallback.
     */
    override fun handleAsDetailed(detailed: OoiDetailed) {
        (detailed.get("dates") as? List<*>)?.forEach { date ->
            val begin = (date as? Map<*, *>)?.get("begin") ?: date
            addKeyValueView(R.string.all_dates, begin.toString())
        }
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            (detailed.get("dates") as? List<*>)?.isNotEmpty() == true

        @JvmStatic
        fun newInstance(context: Context): AllDatesModuleFragment = AllDatesModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.all_dates)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
