/*
 * Shows the additional-information text from the object's texts under the current-information
 * header.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import com.zendelix.showcase.framework.animation.Transitions

class CurrentInformationModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        // canHandle rejects null and empty text, so when the module is gated by it, this adds a
        // single header with a description.
        detailed.texts?.additionalInformation?.let { addHeaderDescriptionView(R.string.current_information, it) }
    }

    companion object {

        /**
         * False when texts is missing, or when its additional information is null or empty.
         */
        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            !detailed.texts?.additionalInformation.isNullOrEmpty()

        @JvmStatic
        fun newInstance(context: Context): CurrentInformationModuleFragment = CurrentInformationModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.current_information)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
