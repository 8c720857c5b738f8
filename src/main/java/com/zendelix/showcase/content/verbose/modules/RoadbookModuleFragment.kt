/*
 * Shows the object's directions text under the roadbook header, and offers itself only when that
 * text is non-empty.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import com.zendelix.showcase.framework.animation.Transitions

class RoadbookModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        // Uses let, so a null texts or directions adds nothing; empty text is filtered out only by
        // canHandle.
        detailed.texts?.directions?.let { addHeaderDescriptionView(R.string.roadbook, it) }
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            !detailed.texts?.directions.isNullOrEmpty()

        @JvmStatic
        fun newInstance(context: Context): RoadbookModuleFragment = RoadbookModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.roadbook)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
