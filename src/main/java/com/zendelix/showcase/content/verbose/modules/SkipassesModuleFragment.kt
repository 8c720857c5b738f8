/*
 * Shows a ski resort's pricing text under a skipasses header. canHandle requires both the
 * SKIRESORT type and non-empty pricing, and newInstance stores the title and sets an enter
 * transition from Gravity.END.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import com.zendelix.showcase.framework.animation.Transitions

class SkipassesModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        // Does not check the type again, so it relies on canHandle having chosen this module. An
        // empty pricing text would still be added here.
        detailed.texts?.pricing?.let { addHeaderDescriptionView(R.string.skipasses, it) }
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            detailed.type == com.zendelix.sdk.objects.ooi.snippet.OoiType.SKIRESORT && !detailed.texts?.pricing.isNullOrEmpty()

        @JvmStatic
        fun newInstance(context: Context): SkipassesModuleFragment = SkipassesModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.skipasses)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
