/*
 * Lets the user edit an object's three "getting there" texts (public transit, getting there,
 * parking) and a public-transport-friendly flag, reporting each change straight to a bound
 * Listener instead of collecting edits at the end. The companion packs the starting values into
 * the arguments Bundle, either from an OoiDetailed or from an explicit map and flag. onCreateView
 * reads the same keys back to fill the views, so both sides must use identical key names.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils

class EditGettingThereModuleFragment : ModuleFragment() {

    /**
     * Nullable. Every callback goes through ?., so changes made while nothing is bound are dropped
     * silently.
     */
    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Each constant's name is also its Bundle key, written by newInstance and read in
     * onCreateView. Renaming a constant therefore changes both sides together.
     */
    enum class GettingThereTextsKey {
        PUBLIC_TRANSIT, GETTING_THERE, PARKING
    }

    interface Listener {
        fun onTextChanged(key: GettingThereTextsKey, text: String)
        fun onPublicTransportFriendlyChanged(publicTransportFriendly: Boolean)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_getting_there_module, inflater, container)

        setupToolbar(layoutHolder.findView(R.id.toolbar))

        val publicTransportEditText = layoutHolder.findFloatingEditText(R.id.edit_text_public_transport)
        val publicTransportFriendlySwitch = layoutHolder.findView<Switch>(R.id.switch_public_transport_friendly)
        val gettingThereEditText = layoutHolder.findFloatingEditText(R.id.edit_text_getting_there)
        val parkingEditText = layoutHolder.findFloatingEditText(R.id.edit_text_parking)

        // Initial values are applied before the switch and text listeners are attached below, so
        // filling the views does not echo back as change callbacks.
        arguments?.let {
            // A missing flag reads as false. A missing text reads as null and is passed to setText
            // as-is.
            publicTransportFriendlySwitch?.isChecked = it.getBoolean("public_transport_friendly", false)
            TextViewUtils.setText(publicTransportEditText, it.getString(GettingThereTextsKey.PUBLIC_TRANSIT.name))
            TextViewUtils.setText(gettingThereEditText, it.getString(GettingThereTextsKey.GETTING_THERE.name))
            TextViewUtils.setText(parkingEditText, it.getString(GettingThereTextsKey.PARKING.name))
        }

        publicTransportFriendlySwitch?.setOnCheckedChangeListener { _, isChecked ->
            listener?.onPublicTransportFriendlyChanged(isChecked)
        }

        publicTransportEditText?.addTextChangedListener(createTextWatcher(GettingThereTextsKey.PUBLIC_TRANSIT))
        gettingThereEditText?.addTextChangedListener(createTextWatcher(GettingThereTextsKey.GETTING_THERE))
        parkingEditText?.addTextChangedListener(createTextWatcher(GettingThereTextsKey.PARKING))

        // onViewAttached receives the inflated root before it is returned to the framework.
        return layoutHolder.containerView.also {
            onViewAttached(it)
        }
    }

    /**
     * Each watcher captures its own key, so one implementation serves all three fields. The
     * callback gets the full current text, not just the changed part.
     */
    private fun createTextWatcher(key: GettingThereTextsKey): TextWatcher {
        return object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                listener?.onTextChanged(key, editable.toString())
            }
        }
    }

    companion object {

        /**
         * Null entries are dropped, so only present texts reach the Bundle. For example,
         * publicTransit "Bus 5", gettingThere null and parking "Lot A" give {PUBLIC_TRANSIT="Bus
         * 5", PARKING="Lot A"}. Null texts give an empty map.
         */
        private fun extractTextValues(texts: Texts?): Map<GettingThereTextsKey, String> = buildMap<GettingThereTextsKey, String?> {
            if (texts != null) {
                this[GettingThereTextsKey.PUBLIC_TRANSIT] = texts.publicTransit
                this[GettingThereTextsKey.GETTING_THERE] = texts.gettingThere
                this[GettingThereTextsKey.PARKING] = texts.parking
            }
        }.mapNotNull { entry ->
            entry.value?.let { entry.key to it }
        }.toMap()

        /**
         * Create a new EditGettingThereModuleFragment for this [ooi] object.
         */
        @JvmStatic
        fun newInstance(ooi: OoiDetailed): EditGettingThereModuleFragment {
            // The flag is true only when ooi is a Tour carrying the PUBLIC_TRANSPORT_FRIENDLY
            // label. Any other type yields false.
            return newInstance(
                textValues = extractTextValues(ooi.texts),
                publicTransportFriendly = (ooi as? Tour)?.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY) == true
            )
        }

        /**
         * Create a new EditGettingThereModuleFragment with all necessary fields to set and edit.
         */
        @JvmStatic
        fun newInstance(
            textValues: Map<GettingThereTextsKey, String>,
            publicTransportFriendly: Boolean
        ): EditGettingThereModuleFragment {
            val arguments = Bundle().apply {
                putInt("module_title_id", R.string.gettingThereAndApproaches)
                putBoolean("public_transport_friendly", publicTransportFriendly)
                // Keys absent from the map are not stored, so onCreateView's getString returns
                // null for those fields.
                textValues.forEach {
                    putString(it.key.name, it.value)
                }
            }

            return EditGettingThereModuleFragment().apply {
                setArguments(arguments)
            }
        }
    }
}
