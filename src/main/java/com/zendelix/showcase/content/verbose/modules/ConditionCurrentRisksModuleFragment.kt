/*
 * Shows an object's current-risk text as a header with a description. canHandle returns true only
 * when texts exist and riskDescription is non-empty. handleAsDetailed rebuilds the content on each
 * update, and newInstance sets the title argument and an enter transition from the end side.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.animation.Transitions

class ConditionCurrentRisksModuleFragment : OoiContentModuleFragment() {

    /**
     * When texts is null, the container is cleared and left empty.
     */
    override fun handleAsDetailed(detailed: OoiDetailed) {
        // every update of the object brings its text anew
        container?.removeAllViews()
        detailed.let { ooi ->
            ooi.texts?.let {
                addHeaderDescriptionView(
                    R.string.currentRisks, it.riskDescription
                )
            }
        }
        // Runs after the views are added, and on every call, even when no text was added.
        applyNavigationPadding()
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean {
            // The inner return exits canHandle directly. Null texts, a null description or "" all
            // fall through to false.
            detailed.let {
                it.texts?.let { texts ->
                    if (!texts.riskDescription.isNullOrEmpty()) {
                        return true
                    }
                }
            }

            return false
        }

        @JvmStatic
        fun newInstance(context: Context): ConditionCurrentRisksModuleFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.currentRisks)
            val module = ConditionCurrentRisksModuleFragment()
            module.arguments = args
            // The transition is built from the given context, with Gravity.END as its side.
            module.enterTransition = Transitions.createTransition(context, Gravity.END)
            return module
        }

    }

}
