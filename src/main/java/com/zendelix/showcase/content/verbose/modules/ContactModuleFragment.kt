/*
 * Shows an organization's contact as labelled rows, one for each of phone, cell phone, email and
 * homepage that is set; other object types show nothing.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.showcase.framework.animation.Transitions

class ContactModuleFragment : OoiContentModuleFragment() {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        val contact = (detailed as? Organization)?.contact ?: return
        // The cell phone shares the phone label, so an organization with both numbers shows two
        // phone rows.
        contact.phone?.let { addKeyValueView(R.string.phone, it) }
        contact.cellPhone?.let { addKeyValueView(R.string.phone, it) }
        contact.email?.let { addKeyValueView(R.string.email, it) }
        contact.homepage?.let { addKeyValueView(R.string.website, it) }
    }

    companion object {

        /**
         * True only for an organization whose contact has at least one of the four shown fields,
         * which matches what handleAsDetailed can add.
         */
        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            (detailed as? Organization)?.contact?.let { listOfNotNull(it.phone, it.cellPhone, it.email, it.homepage).isNotEmpty() } == true

        @JvmStatic
        fun newInstance(context: Context): ContactModuleFragment = ContactModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.contact)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
