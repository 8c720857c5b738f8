/*
 * Edits a single POI by tying a text field, a category picker and a publish switch to a shared
 * view model. User input goes out through viewModel.update calls with the updater classes, which
 * change a Poi.Builder. Changed data comes back through onDataChanged, which refreshes the
 * widgets. The geometry and category pickers return their results through the two listener
 * interfaces. A POI that has no point and is not yet saveable opens the geometry picker by itself,
 * and a flag kept across state restoration makes sure that happens only once.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.EditPoiViewModel
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView

class EditPoiModuleFragment : EditOoiModuleFragment<Poi, Poi.Builder>(), GeometryPickerModuleFragment.Listener, CategoryTreePickerModuleFragment.Listener {

    private var editText: EditText? = null
    private var selectionBtnCategory: SelectionButton? = null
    private var switchPublish: Switch? = null
    /**
     * Starts true and is cleared when the automatic jump to the geometry picker fires. It is saved
     * in onSaveInstanceState, so a recreated fragment does not jump again.
     */
    private var forwardToGeometryPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One transition set serves both the shared-element enter and return, animating bounds and
        // transforms together over 250 ms.
        TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250).also {
                sharedElementEnterTransition = it
                sharedElementReturnTransition = it
            }

        enterTransition = Fade()
            .addTarget(R.id.scroll_container)

        // Restoring the flag keeps a recreated fragment from reopening a picker that was already
        // shown. A fresh start resets it to true.
        if (savedInstanceState != null) {
            forwardToGeometryPicker = savedInstanceState.getBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER)
        } else {
            forwardToGeometryPicker = true
        }
    }

    override fun createViewModel(): EditOoiViewModel<Poi, Poi.Builder> {
        return ViewModelProvider(this).get(EditPoiViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, viewGroup, savedInstanceState)

        btnRight?.visibility = View.GONE

        editText = view?.findViewById(R.id.edit_text_poi)

        // Each reported text change is sent to the view model as a PoiTextUpdater, which writes
        // both the long text and the teaser.
        registerEditText(editText, object : DelayedTextWatcher() {
            override fun onTextChanged(s: Editable) {
                viewModel.update(PoiTextUpdater(s))
            }
        })

        selectionBtnCategory = view?.findViewById(R.id.button_poi_category)
        selectionBtnCategory?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder = CategoryTreePickerModuleFragment.builder()
                    .dataSource(CategoryTreeLiveData.DataSource.POI_TREE)
                    .title(resources.getString(R.string.choose_category))
                    .multiSelect(false)
                    .selectable(true, true)

                // Preselects the current category so the picker opens on the existing choice. With
                // no category, nothing is preselected.
                val category = viewModel.ooi.value?.category
                if (category != null) {
                    builder.selectedIds(CollectionUtils.wrapInSet(category.id))
                }

                openSubModule(builder.build())
            }
        })

        switchPublish = view?.findViewById(R.id.switch_publish)
        // The listener comes from the base class and is registered through the same helper as the
        // text field.
        registerCompoundButton(switchPublish, createPublishSwitchListener())

        // Remove/hide the community dependent stuff if it's not enabled
        if (!resources.getBoolean(R.bool.community__enabled) || !resources.getBoolean(R.bool.dms__enabled)) {
            switchPublish?.visibility = View.GONE
            view?.findViewById<View>(R.id.header_community)?.visibility = View.GONE
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persists the one-shot flag that onCreate reads back.
        outState.putBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun editGeometry() {
        val poi = viewModel.ooi.value

        // Does nothing until the view model holds a POI. It then opens a point picker seeded with
        // the current point and targets this fragment, so onPicked receives the result.
        poi?.let {
            val target = GeometryPickerModuleFragment.newInstance(GeometryPickerModuleFragment.PickerType.POINT, it.point)
            target.setTargetFragment(this, 0)
            fragmentNavigator.navigateTo(target, null)
        }
    }

    override fun handlePermissions(permissions: Set<Permission>) {
        super.handlePermissions(permissions)

        // Enables publishing from the account's permissions. For non-owned DMS content,
        // onDataChanged sets the switch again from the POI's own permissions, so whichever of the
        // two runs later decides the final state.
        switchPublish?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onDataChanged(poi: Poi?) {
        if (poi != null) {
            // A POI without a point is forwarded to the geometry picker once
            val updateMap = (poi.point == null && !viewModel.isSaveable && forwardToGeometryPicker)

            // Example: a new POI with a null point, not saveable, and the flag still true shows
            // busy, fills the fields, clears the flag and opens the picker. A later call finds the
            // flag false and only refreshes the fields.
            if (updateMap) {
                updateProgressState(LoadingStateView.LoadingState.BUSY)
            }

            TextViewUtils.setText(editText, poi.texts?.long)
            selectionBtnCategory?.subText = poi.category?.title
            // Checked only when the workflow is PUBLISHED; a missing meta leaves it unchecked.
            switchPublish?.isChecked = poi.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // If we are not the author (DMS only), disable the publish switch if we don't have permission
            // to change the workflow state
            if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(poi)) {
                // A null meta or permission set does not compare equal to true, so the switch ends
                // up disabled.
                switchPublish?.isEnabled = poi.meta?.permissions?.contains(Permission.PUBLISH) == true
            }

            if (updateMap) {
                // Cleared before editGeometry so the automatic forward happens at most once per
                // saved fragment state.
                forwardToGeometryPicker = false
                editGeometry()
            }
        }
    }

    override fun onPicked(target: GeometryPickerModuleFragment, geoJson: GeoJson) {
        // Only the point of the picked geometry is stored in the POI.
        viewModel.update(PoiPointUpdater(geoJson))
    }

    override fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>) {
        // We only support one category
        if (selectedCategories.size == 1) {
            // Empty or multi-item selections are ignored, so clearing the picker leaves the
            // existing category unchanged.
            viewModel.update(PoiCategoryUpdater(selectedCategories))
        }
    }

    override fun customLayoutId(): Int {
        return R.layout.layout_edit_poi
    }

    override val alertDiscardTextId: Int
        get() {
            return R.string.alert_reset_generic
        }

    override val alertDeleteTextId: Int
        get() {
            return R.string.alert_delete_text
        }

    companion object {

        private const val KEY_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String? = null,
                        point: ApiLocation? = null): EditPoiModuleFragment {
            // Without an id, the fragment gets the create title and starts a new POI. An optional
            // point is passed on as the initial location inside a nested initial_args bundle.
            val args = Bundle().apply {
                putInt("module_title_id", if (ooiId != null) R.string.poi else R.string.poi_create)

                if (ooiId != null) {
                    putString("ooi_id", ooiId)
                }

                if (point != null) {
                    putBundle("initial_args", BundleUtils.put(Bundle(), "location", point))
                }
            }

            return EditPoiModuleFragment().apply {
                arguments = args
            }
        }
    }
}
