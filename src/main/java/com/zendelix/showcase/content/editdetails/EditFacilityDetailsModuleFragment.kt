/*
 * Edits a facility's long description and its activity categories. The factory packs the texts,
 * keyed by enum constant name, and the activities into the arguments bundle, and onCreateView
 * reads them back to fill the long-text field and the activities button. Every text edit and every
 * activity selection goes straight to the bound Listener, and the fragment keeps no edited values
 * of its own. Tapping the activities button opens a multi-select category tree picker in a child
 * container, which reports its selection back through onSelectedCategoriesChanged.
 */
package com.zendelix.showcase.content.editdetails

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.Transitions

class EditFacilityDetailsModuleFragment : ModuleFragment(), CategoryTreePickerModuleFragment.Listener {

    /**
     * Receives each change as it happens, so the host must keep the latest text and activity list
     * itself.
     */
    interface Listener {

        fun onTextChanged(key: DescriptionTextsKey, text: String)

        fun onActivitiesChanged(activities: List<Category>)
    }

    companion object Factory {

        private const val ARG_ACTIVITIES = "arg_activities"

        @JvmStatic
        fun newInstance(facility: Facility): EditFacilityDetailsModuleFragment {
            // Only the long text is taken from the facility; other Texts fields never reach the
            // arguments.
            val texts = extractTextValues(facility.texts)
            val activities = facility.activities
            return newInstance(texts, activities)
        }

        @JvmStatic
        fun newInstance(textValues: Map<DescriptionTextsKey, String>, categories: List<Category>): EditFacilityDetailsModuleFragment {
            val args = Bundle()

            args.putInt("module_title_id", R.string.details)

            for ((key, value) in textValues) {
                // Each text is stored under its enum constant name, the same key onCreateView uses
                // to read it back.
                args.putString(key.name, value)
            }

            BundleUtils.putCategories(args, ARG_ACTIVITIES, categories)

            return EditFacilityDetailsModuleFragment().apply {
                arguments = args
            }
        }

        // Only texts that are actually set end up in the result.
        private fun extractTextValues(texts: Texts?): Map<DescriptionTextsKey, String> {
            val result = mutableMapOf<DescriptionTextsKey, String>()

            texts?.long?.also { text ->
                result[DescriptionTextsKey.LONG] = text
            }

            return result
        }
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Kept as a field so the picker callback can update its subtext later; it is null until the
     * view is created.
     */
    private var activitiesButton: SelectionButton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = LayoutHolder.inflate(R.layout.fragment_edit_facility_details_module, inflater, container).apply {
        setupToolbar(findView(R.id.toolbar))
        findFloatingEditText(R.id.edit_text_long)?.apply {
            // The text is set before the watcher is attached, so the initial value is not reported
            // to the listener as an edit.
            TextViewUtils.setText(this, arguments?.getString(DescriptionTextsKey.LONG.name))
            addTextChangedListener(createTextWatcher(DescriptionTextsKey.LONG))
        }

        activitiesButton = findView(R.id.button_activities)
        val activities = arguments?.let { BundleUtils.getCategories(it, ARG_ACTIVITIES) }
        // A missing or empty list leaves the button's subtext as the layout defines it.
        if (!activities.isNullOrEmpty()) {
            // For example, titles "Hiking" and "Cycling" show as "Hiking, Cycling".
            activitiesButton?.subText = UriBuilder.joinTokens(", ", activities.map { category -> category.title })
        }
        activitiesButton?.setOnClickListener {
            hideKeyboard()

            // (The first commit also asked for a search field and no "select all"; the tree picker
            // has neither.)
            val builder = CategoryTreePickerModuleFragment.builder()
                .dataSource(CategoryTreeLiveData.DataSource.ROUTING_TOUR_TREE)
                .title(resources.getString(R.string.activities))
                .multiSelect(true)
            // Preselection matches by title, using the argument list captured when the view was
            // created, and drops categories without a title.
            if (activities != null) {
                builder.selectedTitles(
                    activities
                        .asSequence()
                        .mapNotNull { category -> category.title }
                        .asIterable()
                )
            }

            // The picker opens only when this check passes; otherwise the tap has no effect beyond
            // hiding the keyboard.
            if (LocationConverter.canCommitTransaction(this@EditFacilityDetailsModuleFragment)) {
                val pickerFragment = builder.build().apply {
                    enterTransition = Transitions.createTransition(this@EditFacilityDetailsModuleFragment.context, Gravity.END)
                    exitTransition = Transitions.createTransition(this@EditFacilityDetailsModuleFragment.context, Gravity.END)
                }
                // The picker replaces the sub-module container's content, and the back stack entry
                // lets Back return to the form.
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, pickerFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
    }.containerView.also { onViewAttached(it) }

    /**
     * The picker passes its full current selection, not a delta, so the button text and the
     * listener both get the complete list.
     */
    override fun onSelectedCategoriesChanged(activities: List<CategoryTree>) {
        activitiesButton?.subText = UriBuilder.joinTokens(", ", activities.map { category -> category.title })
        listener?.onActivitiesChanged(activities)
    }

    /**
     * One watcher per key tells the listener which field changed, and every keystroke sends the
     * whole current text.
     */
    private fun createTextWatcher(descriptionTextsKey: DescriptionTextsKey): TextWatcher =
        object : TextChangeListener() {

            override fun onTextChanged(editable: Editable) {
                listener?.onTextChanged(descriptionTextsKey, editable.toString())
            }
        }
}
