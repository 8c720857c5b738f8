/*
 * Edits a tour's description texts, one floating-label field per DescriptionTextsKey, in enum
 * order. newInstance stores each current text of the object in the arguments under the key's name,
 * and onCreateView inflates a field for every key, fills it from those arguments and only then
 * attaches a watcher. Each later edit passes the key and the field's whole text to the bound
 * Listener. The hints come from a string array indexed by the key's position, so that array has to
 * follow the enum order.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.editdetails.DescriptionTextsKey
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils

/** Edits a tour's description texts, one field per [DescriptionTextsKey], reporting each edit. */
class EditTourDescriptionModuleFragment : ModuleFragment() {

    interface Listener {
        /**
         * Receives the complete current text of a field after each change, not the changed part.
         */
        fun onTextChanged(key: DescriptionTextsKey, text: String)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)
        setupToolbar(layoutHolder.findView(R.id.toolbar))

        val fields = layoutHolder.findView<ViewGroup>(R.id.description_fields)
        DescriptionTextsKey.values().forEachIndexed { index, key ->
            val field = inflater.inflate(R.layout.item_edit_description_text, fields, false) as FloatingLabelLayout
            // The hint is picked by the key's position, e.g. the third key, DIRECTIONS, takes hint
            // index 2; the array needs at least as many entries as there are keys.
            field.hint = resources.getStringArray(R.array.edit_description_hints)[index]
            // A missing container leaves each field inflated but not added to the screen.
            fields?.addView(field)
            field.editText?.let { editText ->
                // Filled before the watcher is added, so the saved text is not reported as an edit.
                TextViewUtils.setText(editText, arguments?.getString(key.name))
                editText.addTextChangedListener(object : TextChangeListener() {
                    override fun onTextChanged(editable: Editable) {
                        listener?.onTextChanged(key, editable.toString())
                    }
                })
            }
        }

        return layoutHolder.containerView.also { onViewAttached(it) }
    }

    companion object {

        /**
         * Maps each key to its Texts property; the when covers every key, so a new key needs a
         * branch here.
         */
        private fun textOf(texts: Texts, key: DescriptionTextsKey): String? = when (key) {
            DescriptionTextsKey.SHORT -> texts.short
            DescriptionTextsKey.LONG -> texts.long
            DescriptionTextsKey.DIRECTIONS -> texts.directions
            DescriptionTextsKey.ADDITIONAL_INFO -> texts.additionalInformation
            DescriptionTextsKey.STARTING_POINT -> texts.startingPoint
            DescriptionTextsKey.DESTINATION -> texts.destination
            DescriptionTextsKey.TERMS -> texts.terms
            DescriptionTextsKey.TIP -> texts.tip
            DescriptionTextsKey.SAFETY_GUIDELINES -> texts.safetyGuidelines
            DescriptionTextsKey.EQUIPMENT -> texts.equipment
        }

        @JvmStatic
        fun newInstance(ooi: OoiDetailed): EditTourDescriptionModuleFragment {
            val arguments = Bundle().apply {
                putInt("module_title_id", R.string.edit_description_title)
                // An object without texts puts no strings at all, and every field then starts
                // empty.
                ooi.texts?.let { texts ->
                    DescriptionTextsKey.values().forEach { key -> putString(key.name, textOf(texts, key)) }
                }
            }
            return EditTourDescriptionModuleFragment().apply { setArguments(arguments) }
        }
    }
}
