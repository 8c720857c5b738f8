/*
 * Shows an object's current-weather text as a header with a description. canHandle returns true
 * only when texts exist and weatherDescription is non-empty. handleAsDetailed clears and rebuilds
 * the content on each update, and newInstance sets the title argument and an enter transition from
 * the end side.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.animation.Transitions

class ConditionCurrentWeatherModuleFragment : OoiContentModuleFragment() {

    /**
     * Follows the same rebuild as the risks module, but does not call applyNavigationPadding
     * afterwards.
     */
    override fun handleAsDetailed(detailed: OoiDetailed) {
        // every update of the object brings its text anew
        container?.removeAllViews()
        detailed.let { ooi ->
            ooi.texts?.let {
                addHeaderDescriptionView(
                    R.string.current_weather, it.weatherDescription
                )
            }
        }
    }

    companion object {

        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean {
            // The inner return exits canHandle directly. Null texts, a null description or "" all
            // lead to false.
            detailed.let {
                it.texts?.let { texts ->
                    if (!texts.weatherDescription.isNullOrEmpty()) {
                        return true
                    }
                }
            }

            return false
        }

        @JvmStatic
        fun newInstance(context: Context): ConditionCurrentWeatherModuleFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.current_weather)
            val module = ConditionCurrentWeatherModuleFragment()
            module.arguments = args
            // The transition is built from the given context, with Gravity.END as its side.
            module.enterTransition = Transitions.createTransition(context, Gravity.END)
            return module
        }

    }

}
