/*
 * Edits a gastronomy record within the generic OOI editing module, where the base class supplies
 * the view model, layout container, permission handling and alerts. This subclass binds a text
 * field, a category button and a publish switch. Each user change goes back through
 * viewModel.update on a Gastronomy.Builder, and onDataChanged pushes the current record back into
 * the widgets. Location and category are chosen in sub-modules that report through the onPicked
 * and onSelectedCategoriesChanged callbacks. A flag kept in saved state makes the geometry picker
 * open automatically at most once for a record that has no point.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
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
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditGastronomyViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView

class EditGastronomyModuleFragment :
    EditOoiModuleFragment<Gastronomy, Gastronomy.Builder>(),
    GeometryPickerModuleFragment.Listener,
    CategoryTreePickerModuleFragment.Listener {

    private var editText: EditText? = null
    private var switchPublish: Switch? = null

    /**
     * Stays true until the automatic jump to the geometry picker has happened; it is saved and
     * restored so that recreating the fragment does not open the picker a second time.
     */
    private var forwardToGeometryPicker = true

    private var selectionBtnCategory: SelectionButton? = null

    override fun customLayoutId(): Int {
        return R.layout.layout_edit_gastronomy
    }

    override val alertDiscardTextId: Int
        get() = R.string.alert_reset_generic

    override val alertDeleteTextId: Int
        get() = R.string.alert_delete_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One transition set is used for both shared-element enter and return, so bounds and
        // transform changes animate together over 250 ms in both directions.
        TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250)
            .let {
                sharedElementEnterTransition = it
                sharedElementReturnTransition = it
            }

        enterTransition = Fade()
            .addTarget(R.id.scroll_container)

        // Without saved state, as on first creation, the flag starts as true.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER) ?: true
    }

    override fun createViewModel(): EditOoiViewModel<Gastronomy, Gastronomy.Builder> {
        return ViewModelProvider(this).get(EditGastronomyViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        btnRight?.visibility = View.GONE

        editText = layout.findView<EditText>(R.id.edit_text_gastronomy)
        registerEditText(editText, object : DelayedTextWatcher() {
            override fun onTextChanged(editable: Editable) {
                // Each debounced edit rebuilds the texts from the current ones with the long text
                // replaced, and writes the same string into the teaser text.
                viewModel.update { currentData -> texts(currentData.texts.toTextsBuilder().longText(editable.toString()).build()).teaserText(editable.toString()) }
            }
        })

        selectionBtnCategory = layout.findView<SelectionButton>(R.id.button_gastronomy_category)
        selectionBtnCategory?.setOnClickListener {
            val fragmentBuilder = CategoryTreePickerModuleFragment.builder()
                .dataSource(CategoryTreeLiveData.DataSource.GASTRONOMY_TREE)
                .title(resources.getString(R.string.choose_category))
                .multiSelect(false)
                .selectable(true, true)
            // Preselects the current category by wrapping its id in a set; with no category, the
            // picker opens with nothing selected.
            viewModel.ooi.value?.category?.let { category -> fragmentBuilder.selectedIds(CollectionUtils.wrapInSet(category.id)) }
            openSubModule(fragmentBuilder.build())
        }

        switchPublish = layout.findView<Switch>(R.id.switch_publish)
        registerCompoundButton(switchPublish, createPublishSwitchListener())
        // The switch and the community header stay visible only when both flags are true; for
        // example, with dms enabled and community disabled, both are hidden.
        if (!(resources.getBoolean(R.bool.community__enabled) && resources.getBoolean(R.bool.dms__enabled))) {
            switchPublish?.visibility = View.GONE
            layout.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return layout.containerView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun editGeometry() {
        val gastronomy = viewModel.ooi.value ?: return
        // The picker is asked for a single point and seeded with the current point, which may be
        // null; this fragment becomes its target, with request code 0, and implements its
        // Listener.
        val fragment = GeometryPickerModuleFragment.newInstance(GeometryPickerModuleFragment.PickerType.POINT, gastronomy.point)
        fragment.setTargetFragment(this@EditGastronomyModuleFragment, 0)
        fragmentNavigator.navigateTo(fragment, null)
    }

    override fun handlePermissions(permissions: Set<Permission>) {
        super.handlePermissions(permissions)
        // The switch is enabled only when the PUBLISH permission is in the given set.
        switchPublish?.isEnabled = (permissions.contains(Permission.PUBLISH))
    }

    override fun onDataChanged(data: Gastronomy?) {
        data ?: return

        val point = data.point
        // Opens the geometry picker once while the gastronomy has no location yet
        val selectLocation = point == null && !viewModel.isSaveable && forwardToGeometryPicker
        // The busy state is set before the widgets are filled, because the navigation to the
        // picker happens at the end of this method.
        if (selectLocation) {
            updateProgressState(LoadingStateView.LoadingState.BUSY)
        }

        TextViewUtils.setText(editText, data.texts?.long)
        selectionBtnCategory?.subText = data.category?.title
        // The switch is checked only for PUBLISHED; a missing meta leaves it unchecked.
        switchPublish?.isChecked = (data.meta?.workflow == Meta.WorkflowState.PUBLISHED)

        if (resources.getBoolean(R.bool.dms__enabled)) {
            // For content not owned by the user, the record's own permissions decide; when meta or
            // permissions are missing, the switch is disabled.
            if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)) {
                switchPublish?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) ?: false
            }
        }

        // The flag is cleared before navigating, so later data updates that still lack a point do
        // not open the picker again.
        if (selectLocation) {
            forwardToGeometryPicker = false
            editGeometry()
        }
    }

    override fun onPicked(fragment: GeometryPickerModuleFragment, geoJson: GeoJson) {
        // Replaces the record's point with the point of the picked GeoJson.
        viewModel.update { point(geoJson.point) }
    }

    override fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>) {
        // Only exactly one selection is applied. An empty list
        // or several categories leave the current category unchanged.
        if (selectedCategories.size == 1) {
            // The single picked tree node is stored as the record's category.
            viewModel.update { category(selectedCategories[0] as Category?) }
        }
    }

    companion object {

        private const val STATE_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        /**
         * The title is R.string.poi when an id is given and R.string.poi_create otherwise; a given
         * point is placed under "location" inside a nested "initial_args" bundle, and absent
         * values add no keys.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String? = null, point: ApiLocation? = null): EditGastronomyModuleFragment {
            val args = Bundle()
            args.putInt("module_title_id", if (ooiId != null) R.string.poi else R.string.poi_create)

            ooiId?.let {
                args.putString("ooi_id", it)
            }

            point?.let {
                args.putBundle("initial_args", BundleUtils.put(Bundle(), "location", it))
            }

            val instance = EditGastronomyModuleFragment()
            instance.arguments = args
            return instance
        }
    }
}
