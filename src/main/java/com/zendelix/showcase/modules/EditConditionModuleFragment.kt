/*
 * Edits one Condition through the shared edit-module base class: text fields, a date button and
 * two category pickers write into the view model's builder through viewModel.update, and
 * onDataChanged pushes each new Condition back into those views. Results from sub-screens come in
 * through the implemented listener callbacks, which set the point, the category or activity, and
 * the inspection day. For a new condition without a point, onDataChanged shows a busy state and
 * then opens the geometry picker once. When a "parentIds" argument exists, it first loads that
 * related object and frames it on the map. The forwardToGeometryPicker flag, kept across
 * recreation, stops that forward from repeating.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import com.zendelix.showcase.framework.util.LocationConverter
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditConditionViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerDialogFragment
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.geojson.MapFeatureFactory
import java.util.concurrent.TimeUnit

class EditConditionModuleFragment : EditOoiModuleFragment<Condition, Condition.Builder>(),
    CategoryTreePickerModuleFragment.Listener, DatePickerDialogFragment.OnSelectedDateChangedListener,
    GeometryPickerModuleFragment.Listener {

    /**
     * Assigned in onCreate and read by onDataChanged and onSelectedDateChanged, so neither may run
     * before onCreate.
     */
    private lateinit var dateFormatter: DateFormatter

    private var editText: EditText? = null
    private var editRiskDescription: EditText? = null
    private var editWeatherDescription: EditText? = null
    private var btnDayOfInspection: SelectionButton? = null
    private var selectionBtnCategory: SelectionButton? = null
    private var selectionBtnConditionType: SelectionButton? = null
    private var tvConditionTypeHelpText: TextView? = null
    /**
     * Filled when the object named by "parentIds" has loaded, and its id goes to the geometry
     * picker in editGeometry; it stays null with no parent or before loading finishes.
     */
    private var relatedOoi: OoiDetailed? = null

    /**
     * True until the automatic forward to the geometry picker has happened once; onDataChanged
     * clears it right before calling editGeometry.
     */
    private var forwardToGeometryPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bounds and transform changes run together over 250 ms for both shared-element enter and
        // return, while only the scroll container fades in.
        val transitionSet = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250)

        sharedElementEnterTransition = transitionSet
        sharedElementReturnTransition = transitionSet
        enterTransition = Fade().addTarget(R.id.scroll_container)

        // A first creation has no saved state, so the flag starts true; after recreation it keeps
        // the saved value, so a forward that already happened is not repeated.
        forwardToGeometryPicker =
            savedInstanceState?.getBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER) ?: true


        dateFormatter = Formatter.create(requireContext()).dateFormatter
    }

    override fun createViewModel(): EditOoiViewModel<Condition, Condition.Builder> {
        // Scoped to this fragment, so the view model outlives configuration changes but is not
        // shared with other fragments.
        return ViewModelProvider(this).get(EditConditionViewModel::class.java)
    }

    override fun customLayoutId(): Int = R.layout.layout_edit_condition

    override val alertDeleteTextId: Int
        get() = R.string.alert_delete_condition_text

    override val alertDiscardTextId: Int
        get() = R.string.alert_discard_condition

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        btnRight?.visibility = View.GONE

        // The long text and the teaser text both take the same typed string, and the texts are
        // rebuilt from the current texts so the risk and weather descriptions survive the edit.
        editText = holder.findView<EditText>(R.id.edit_text_condition_text).also {
            this@EditConditionModuleFragment.registerEditText(it) { editable ->
                viewModel.update { currentData -> val conditionBuilder = this
                    conditionBuilder.texts(
                        currentData.texts.toTextsBuilder().longText(
                            editable.toString()
                        ).build()
                    )
                        .teaserText(editable.toString())
                }
            }
        }

        // Rebuilding from currentData.texts changes only the risk description and leaves the long
        // and teaser texts as they were.
        editRiskDescription =
            holder.findView<EditText>(R.id.edit_text_condition_risk_description).also {
                this@EditConditionModuleFragment.registerEditText(it) { editable ->
                    viewModel.update { currentData -> val conditionBuilder = this
                        conditionBuilder.texts(
                            currentData.texts.toTextsBuilder().riskDescription(
                                editable.toString()
                            ).build()
                        )
                    }
                }
            }

        // Same pattern as the risk description, touching only the weather description.
        editWeatherDescription =
            holder.findView<EditText>(R.id.edit_text_condition_weather_description).also {
                this@EditConditionModuleFragment.registerEditText(it) { editable ->
                    viewModel.update { currentData -> val conditionBuilder = this
                        conditionBuilder.texts(
                            currentData.texts.toTextsBuilder().weatherDescription(
                                editable.toString()
                            ).build()
                        )
                    }
                }
            }

        btnDayOfInspection = holder.findView<SelectionButton>(R.id.btn_day_of_inspection)


        btnDayOfInspection?.setOnClickListener {
            // The picker gets the current time, a time 365 days earlier, and the current time
            // again, each read separately from the clock.
            val fragment = DatePickerDialogFragment.newInstance(
                System.currentTimeMillis(),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                System.currentTimeMillis()
            )
            showDialog(fragment, DatePickerDialogFragment::class.java.name)
        }



        selectionBtnCategory = holder.findView<SelectionButton>(R.id.button_condition_activity)


        selectionBtnCategory?.setOnClickListener {
            // Activities come from ROUTING_TOUR_TREE with single selection, and the current
            // activity, if any, is preselected so the picker opens on it.
            val builder: CategoryTreePickerModuleFragment.Builder = CategoryTreePickerModuleFragment
                .builder()
                .dataSource(CategoryTreeLiveData.DataSource.ROUTING_TOUR_TREE)
                .title(resources.getString(R.string.activities))
                .multiSelect(false)
                .selectable(true, true)

            viewModel.ooi.value?.activity?.let {
                val preselection = CollectionUtils.wrapInSet(it.id)
                builder.selectedIds(preselection)
            }

            val fragment = builder.build()
            openSubModule(fragment)
        }

        selectionBtnConditionType =
            holder.findView<SelectionButton>(R.id.button_condition_type)
        tvConditionTypeHelpText = holder.findView<TextView>(R.id.condition_type_help_text)

        // Only when the dms__enabled resource is true are the condition-type button and its help
        // text made visible and given a click handler.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            tvConditionTypeHelpText?.visibility = View.VISIBLE
            selectionBtnConditionType?.visibility = View.VISIBLE
            selectionBtnConditionType?.setOnClickListener {
                // Same picker setup as for the activity, but over CONDITION_TREE and preselecting
                // the current category.
                val builder: CategoryTreePickerModuleFragment.Builder =
                    CategoryTreePickerModuleFragment
                        .builder()
                        .dataSource(CategoryTreeLiveData.DataSource.CONDITION_TREE)
                        .title(resources.getString(R.string.category))
                        .multiSelect(false)
                        .selectable(true, true)


                viewModel.ooi.value?.category?.let {
                    val preselection = CollectionUtils.wrapInSet(it.id)
                    builder.selectedIds(preselection)
                }

                val fragment = builder.build()
                openSubModule(fragment)
            }
        }

        return holder.containerView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored so that onCreate can restore it after recreation.
        outState.putBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun editGeometry() {
        // Does nothing while the view model has no condition yet.
        val condition = viewModel.ooi.value ?: return
        val geometryFragment = GeometryPickerModuleFragment.newInstance(
            GeometryPickerModuleFragment.PickerType.POINT,
            condition.point,
            relatedOoi?.id
        )
        // Makes this fragment the picker's target; it implements
        // GeometryPickerModuleFragment.Listener, whose onPicked stores the chosen point.
        geometryFragment.setTargetFragment(this, 0)
        fragmentNavigator.navigateTo(geometryFragment, null)
    }

    override fun onDataChanged(data: Condition?) {
        if (data == null) {
            return
        }

        // A condition counts as new only while it has no point, is not yet saveable and has not
        // been forwarded; once the flag is cleared, later calls with a null point give false.
        val isNew = data.point == null && !viewModel.isSaveable && forwardToGeometryPicker
        if (isNew) {
            updateProgressState(LoadingStateView.LoadingState.BUSY)
        }

        // Runs on every data change, so the views always mirror the current builder state.
        TextViewUtils.setText(editText, data.texts?.long)

        TextViewUtils.setText(editRiskDescription, data.texts?.riskDescription)
        TextViewUtils.setText(editWeatherDescription, data.texts?.weatherDescription)


        // The day is stored as a string, written in ISO 8601 GMT by onSelectedDateChanged, and is
        // parsed back here for display.
        if (data.dayOfInspection != null) {
            btnDayOfInspection?.subText = (
                // numeric date including the year
                dateFormatter.fromFormattedString(data.dayOfInspection).formatWithFlags(131092)
            )
        } else {
            btnDayOfInspection?.subText = null
        }

        val editConditionViewModel = viewModel as? EditConditionViewModel

        // The activity title is looked up in the tree returned by categoryTree(); observeOnce
        // takes a single emission, so each data change sets the subtext at most once.
        val activityId = data.activity?.id
        if (activityId != null) {
            editConditionViewModel?.categoryTree()?.let {
                it.observeOnce(safeViewLifecycleOwner) { categoryTree ->
                    val categoryForId = categoryTree?.let { LocationConverter.findCategoryTree(it, activityId) }
                    selectionBtnCategory?.subText = categoryForId?.getTitle()
                }
            }
        } else {
            selectionBtnCategory?.subText = null
        }



        // The category title is looked up in the tree returned by activityTree(), again for a
        // single emission.
        val categoryId = data.category?.id
        if (categoryId != null) {
            editConditionViewModel?.activityTree()?.let {
                it.observeOnce(safeViewLifecycleOwner) { categoryTree ->
                    val categoryForId = categoryTree?.let { LocationConverter.findCategoryTree(it, categoryId) }
                    selectionBtnConditionType?.subText = categoryForId?.getTitle()
                }
            }
        } else {
            selectionBtnConditionType?.subText = null
        }

        // Present only when newInstance was given a parentId.
        val parentId = arguments?.getString("parentIds")
        if (parentId != null) {
            editConditionViewModel?.relatedOoi(parentId)
                ?.observeOnce(viewLifecycleOwner) { detailed ->
                    relatedOoi = detailed
                    if (detailed != null) {
                        // Once the related object has loaded, the map shows it. The camera moves
                        // to the condition's bounds, or to the related object's bounds when the
                        // condition has none, as for a new condition without a point.
                        mapBoxFragment?.requestController(ResultListener {
                            it ?: return@ResultListener
                            it.showDetailed(detailed, false)
                            var bounds = MapFeatureFactory.boundingBoxOf(data)
                            if (bounds == null) {
                                bounds = MapFeatureFactory.boundingBoxOf(detailed)
                            }

                            bounds?.let { b -> it.moveCameraToBounds(b) }

                            // For a new condition the forward waits for requestMapResult. It then
                            // moves that result's camera to the same bounds, clears the flag, ends
                            // the busy state and opens the geometry picker.
                            if (isNew) {
                                requestMapResult(ResultListener { r ->
                                    bounds?.let { r?.moveCameraToBounds(it) }
                                    forwardToGeometryPicker = false
                                    updateProgressState(LoadingStateView.LoadingState.IDLE)
                                    editGeometry()
                                })
                            }
                        })
                    }
                }
        } else {
            // Without a parent there is no map to prepare, so a new condition is forwarded at
            // once.
            if (isNew) {
                forwardToGeometryPicker = false
                updateProgressState(LoadingStateView.LoadingState.IDLE)
                editGeometry()
            }
        }
    }

    /**
     * Only the point of the picked GeoJson is kept.
     */
    override fun onPicked(fragment: GeometryPickerModuleFragment, geoJson: GeoJson) {
        viewModel.update { val builder = this
            builder.point(geoJson.point)
        }
    }

    override fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>) {
        // Acts only on exactly one selection, so an empty or larger list leaves the condition
        // unchanged. A node whose ooiType is CONDITION becomes the category and any other becomes
        // the activity, and both casts throw ClassCastException if the node is not a Category.
        if (selectedCategories.size == 1) {
            viewModel.update { val ooiBuilder = this
                val text = selectedCategories[0]
                if (selectedCategories[0].ooiType?.equals(OoiType.CONDITION) == true) {
                    ooiBuilder.category(text as Category)
                } else {
                    ooiBuilder.activity(text as Category)

                }
            }
        }
    }

    override fun onSelectedDateChanged(fragment: DatePickerDialogFragment, newDate: Long) {
        viewModel.update { val ooiBuilder = this
            // The chosen millis are stored as an ISO 8601 GMT string, the form onDataChanged
            // parses back.
            ooiBuilder.dayOfInspection(dateFormatter.fromMillis(newDate).formatIso8601GMT())
        }
    }



    companion object {
        /**
         * Bundle key for the forward flag, written in onSaveInstanceState and read in onCreate.
         */
        private const val STATE_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        @JvmStatic
        fun newInstance(ooiId: String? = null, parentId: String? = null): EditConditionModuleFragment {

            // Either an existing condition is edited (ooiId) or a new one is created under a
            // parent (parentId). Passing both throws IllegalArgumentException. With neither, the
            // fragment gets only its title.
            require(!(ooiId != null && parentId != null)) { "ooiId and parentId are exclusive" }
            val fragment = EditConditionModuleFragment()
            if (ooiId == null && parentId == null) {
                fragment.arguments = Bundle().apply { putInt("module_title_id", R.string.new_condition) }
            }
            if (ooiId != null) {
                val args = Bundle()
                args.putInt("module_title_id", R.string.condition)
                args.putString("ooi_id", ooiId)
                fragment.arguments = args
            }

            if (parentId != null) {
                val args = Bundle()
                args.putInt("module_title_id", R.string.new_condition)

                // Stored at top level for onDataChanged to read, and copied into the nested
                // "initial_args" bundle.
                args.putString("parentIds", parentId)

                val initialArgs = Bundle()
                initialArgs.putString("parentIds", parentId)
                args.putBundle("initial_args", initialArgs)

                fragment.arguments = args
            }

            return fragment
        }
    }
}
