/*
 * Edits a facility held by a view model that this fragment creates for itself. Inputs, buttons and
 * the listener callbacks from sub-screens (category picker, details, signposts, geometry picker,
 * documents) each write changes through viewModel.update blocks. onDataChanged copies the current
 * facility back into the widgets. The first time a facility arrives with no point and the view
 * model is not yet saveable, the geometry picker opens once; that once-only flag is kept across
 * recreation through the saved state bundle. A new document is built only after the shared user
 * has emitted, so the user's author and source can be copied into the document's meta.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.showcase.framework.util.LocationConverter.toBuilder
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.PDFDialogFragment
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditFacilityViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.SharedUserViewModel
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.content.editdetails.DescriptionTextsKey
import com.zendelix.showcase.content.editdetails.EditDocumentsFragment
import com.zendelix.showcase.content.editdetails.EditDocumentsFragment.DocumentAction
import com.zendelix.showcase.content.editdetails.EditFacilityDetailsModuleFragment
import com.zendelix.showcase.content.edit.EditFacilitySignpostModuleFragment
import com.zendelix.showcase.content.edit.EditFacilitySignpostModuleFragment.SignpostDataKey
import com.zendelix.showcase.content.edit.EditFacilitySignpostModuleFragment.SignpostDimensionKey
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.supportsDocuments

/**
 * In the update blocks below, the receiver is used as the Facility.Builder being edited, and the
 * lambda argument as the current Facility that values are copied from.
 */
class EditFacilityModuleFragment : EditOoiModuleFragment<Facility, Facility.Builder>(),
    CategoryTreePickerModuleFragment.Listener,
    EditDocumentsFragment.Listener,
    EditFacilityDetailsModuleFragment.Listener,
    EditFacilitySignpostModuleFragment.Listener,
    GeometryPickerModuleFragment.Listener {

    /**
     * The view references are set in onCreateView and may stay null if the layout lacks the view;
     * every use goes through a safe call, so a missing view is skipped.
     */
    private var locationNumberInput: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var signpostButton: SelectionButton? = null

    /**
     * Assigned only when documents are supported and the layout has a container for them. After
     * recreation it is recovered by tag, so a second copy is not added.
     */
    private var documentsFragment: EditDocumentsFragment? = null

    /**
     * Starts true and is cleared once the picker has been opened automatically. It is saved in
     * onSaveInstanceState and restored in onCreate, so a restored screen does not reopen the
     * picker.
     */
    private var forwardToGeometryPicker: Boolean = true

    override fun createViewModel(): EditOoiViewModel<Facility, Facility.Builder> {
        // The provider is scoped to this fragment, so the view model lives as long as the fragment
        // rather than the activity.
        return ViewModelProvider(this).get(EditFacilityViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One set serves both enter and return shared-element transitions; bounds and transform
        // run together over 250 ms.
        val transition = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250L)

        sharedElementEnterTransition = transition
        sharedElementReturnTransition = transition

        // The fade targets only the scroll container, not the whole view.
        enterTransition = Fade().addTarget(R.id.scroll_container)

        // With no bundle, as on first creation, the default is true, so the picker may auto-open
        // once.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER) ?: true
    }

    override val alertDeleteTextId: Int
        get() = R.string.alert_delete_facility_text

    override val alertSaveTextId: Int
        get() = R.string.alert_facility_success_text

    override fun customLayoutId(): Int = R.layout.layout_edit_facility

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder(super.onCreateView(inflater, container, savedInstanceState)).apply {

            btnRight?.visibility = View.GONE

            // Figure out the input widgets that are dynamic, set them up
            locationNumberInput = findFloatingEditText(R.id.edit_text_facility_location_number)?.apply {
                // The filter cuts input at 200 characters, and the counter below shows the same
                // limit; both read one constant, so they cannot drift apart.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(FACILITY_LOCATION_MAX_CHARACTER_COUNT))
            }
            findView<FloatingLabelLayout>(R.id.edit_text_facility_location_number)?.apply {
                isCounterEnabled = true
                counterMaxLength = FACILITY_LOCATION_MAX_CHARACTER_COUNT
            }

            //----------------------------------------------------------------------------------------------------------|
            // Add text listeners to the INPUT ELEMENTS.                                                                |
            //----------------------------------------------------------------------------------------------------------|

            registerEditText(locationNumberInput, object : DelayedTextWatcher() {
                // Update the OOI when text has changed
                override fun onTextChanged(editable: Editable) {
                    // Each reported change writes the whole current text into the builder's
                    // location number.
                    viewModel.update { locationNumber(editable.toString()) }
                }
            })

            // -----------------------------------------------------------------------------------------------------------
            // Add click listeners to the BUTTONS!
            // -----------------------------------------------------------------------------------------------------------

            // Category
            categoryButton = findView<SelectionButton>(R.id.button_facility_category)?.apply {
                setOnClickListener {

                    // Builds a single-select picker over the facility category tree.
                    val builder = CategoryTreePickerModuleFragment.builder()
                        .dataSource(CategoryTreeLiveData.DataSource.FACILITY_TREE)
                        .title(this@EditFacilityModuleFragment.resources.getString(R.string.choose_category))
                        .multiSelect(false)
                        .selectable(true, true)

                    // The current category, if any, is preselected by its id; with no category the
                    // picker opens with nothing selected.
                    viewModel.ooi.value?.category?.let {
                        builder.selectedIds(CollectionUtils.wrapInSet(it.id))
                    }

                    openSubModule(builder.build())
                }
            }

            // "At the location" details
            findView<SelectionButton>(R.id.button_facility_details)?.apply {
                setOnClickListener {
                    // The sub-screen opens only once a facility is loaded; a click before data
                    // arrives does nothing. The signpost button below behaves the same way.
                    viewModel.ooi.value?.let { ooi ->
                        openSubModule(EditFacilityDetailsModuleFragment.newInstance(ooi))
                    }
                }
            }

            // Signposts
            signpostButton = findView<SelectionButton>(R.id.button_facility_signpost)?.apply {
                setOnClickListener {
                    viewModel.ooi.value?.let { ooi ->
                        openSubModule(EditFacilitySignpostModuleFragment.newInstance(ooi))
                    }
                }
            }

            // Documents fragment
            documentsFragment =
                childFragmentManager.findFragmentByTag(TAG_EDIT_DOCUMENTS_FRAGMENT) as? EditDocumentsFragment

            // A fragment is added only if documents are supported, none was recovered by tag, and
            // the layout has the container; all three must hold.
            if (supportsDocuments(this@EditFacilityModuleFragment) &&
                documentsFragment == null &&
                findView<View>(R.id.edit_documents_fragment_container) != null
            ) {
                // newInstance may return null; in that case nothing is committed and
                // documentsFragment stays null.
                documentsFragment = EditDocumentsFragment.newInstance(getString(R.string.document))?.apply {
                    this@EditFacilityModuleFragment.childFragmentManager.beginTransaction().replace(
                        R.id.edit_documents_fragment_container,
                        this,
                        TAG_EDIT_DOCUMENTS_FRAGMENT
                    ).commit()
                }
            }
        }.containerView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is written into the bundle before it is handed to the superclass.
        super.onSaveInstanceState(outState.apply {
            putBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        })
    }

    override fun editGeometry() {

        // The point picker is opened with this fragment as its target, so the picked result comes
        // back through onPicked. ooi.point may be null for a facility that has no location yet.
        viewModel.ooi.value?.also { ooi ->
            GeometryPickerModuleFragment
                .newInstance(GeometryPickerModuleFragment.PickerType.POINT, ooi.point)
                .apply { setTargetFragment(this@EditFacilityModuleFragment, 0) }
                .also { fragmentNavigator.navigateTo(it, null) }
        }
    }

    override fun onDataChanged(data: Facility?) {
        if (data != null) {
            // This local shadows the field. Example: point null, not saveable, field true gives
            // true and the picker opens. Once the field is false, every later call gives false.
            val forwardToGeometryPicker =
                data.point == null && !viewModel.isSaveable && this.forwardToGeometryPicker

            TextViewUtils.setText(locationNumberInput, data.locationNumber)
            categoryButton?.subText = data.category?.title
            // The signpost button is only shown for category 4501
            signpostButton?.visibility = if (data.category?.id == "4501") View.VISIBLE else View.GONE

            // If the point is not yet set we show the GeometryPicker open the first time and if the
            // OOI is not yet saveable
            if (forwardToGeometryPicker) {

                // Only go forward once
                this.forwardToGeometryPicker = false

                editGeometry()
            }

            // Document list
            documentsFragment?.documents = data.documents
        }
    }

    override fun onPicked(fragment: GeometryPickerModuleFragment, geoJson: GeoJson) {
        // Replaces the facility's point with the point from the picked GeoJson.
        viewModel.update { point(geoJson.point) }
    }

    override fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>) {
        // Only a single selection is applied. With zero
        // or several selected, the category stays unchanged. The cast requires the selected tree
        // to be a Category.
        if (selectedCategories.size == 1) {
            viewModel.update { category(selectedCategories[0] as Category) }
        }
    }

    /**
     * Only the LONG key changes the facility; every other key is ignored. A copy of the current
     * texts is made with only the long text replaced, so other text fields keep their values.
     */
    override fun onTextChanged(key: DescriptionTextsKey, text: String) {
        when (key) {
            DescriptionTextsKey.LONG -> {
                viewModel.update { facility -> val builder = this
                    builder.texts(facility.texts.toTextsBuilder().longText(text).build())
                }
            }
            else -> {
            }
        }
    }

    override fun onActivitiesChanged(activities: List<Category>) {
        // The whole activities list is replaced, not merged.
        viewModel.update { activities(activities) }
    }

    /**
     * toBuilder is called on a signpostInfo and pole that may be null. POLE, MOUNTING and FOOTING
     * each copy the current pole, set one type and put the rebuilt pole into a copy of
     * signpostInfo, so the other pole fields are kept. REACHABILITY sets its field on signpostInfo
     * directly and leaves the pole untouched. A null data value is passed through as it is.
     */
    override fun onSignpostDataChanged(key: SignpostDataKey, data: PlatformDataObject?) {
        viewModel.update { facility -> val builder = this
            val signpostInfoBuilder = facility.signpostInfo.toBuilder()
            when (key) {
                SignpostDataKey.POLE -> {
                    builder.signpostInfo(
                        signpostInfoBuilder.pole(
                            facility.signpostInfo?.pole.toBuilder().poleType(data).build()
                        ).build()
                    )
                }
                SignpostDataKey.MOUNTING -> {
                    builder.signpostInfo(
                        signpostInfoBuilder.pole(
                            facility.signpostInfo?.pole.toBuilder().mountingType(data).build()
                        ).build()
                    )
                }
                SignpostDataKey.FOOTING -> {
                    builder.signpostInfo(
                        signpostInfoBuilder.pole(
                            facility.signpostInfo?.pole.toBuilder().footingType(data).build()
                        ).build()
                    )
                }
                SignpostDataKey.REACHABILITY -> {
                    builder.signpostInfo(signpostInfoBuilder.reachabilityType(data).build())
                }
            }
        }
    }

    /**
     * A null value is stored as 0. For example, clearing the diameter gives diameter(0) while
     * length stays unchanged, and the reverse holds for length.
     */
    override fun onSignpostDimensionChanged(key: SignpostDimensionKey, value: Int?) {
        viewModel.update { facility -> val builder = this
            val signpostInfoBuilder = facility.signpostInfo.toBuilder()
            when (key) {
                SignpostDimensionKey.DIAMETER -> {
                    builder.signpostInfo(
                        signpostInfoBuilder.pole(
                            facility.signpostInfo?.pole.toBuilder().diameter(value ?: 0).build()
                        ).build()
                    )
                }
                SignpostDimensionKey.LENGTH -> {
                    builder.signpostInfo(
                        signpostInfoBuilder.pole(
                            facility.signpostInfo?.pole.toBuilder().length(value ?: 0).build()
                        ).build()
                    )
                }
            }
        }
    }

    /**
     * Acts only when the view model is an EditFacilityViewModel; otherwise the URI is dropped. The
     * observer removes itself on its first call, so one pick creates at most one document even if
     * the user emits again. A null user leaves author and source null. A null result from
     * newDocument adds nothing. The title comes from the URI's last path segment.
     */
    override fun onNewDocument(fragment: EditDocumentsFragment, uri: Uri) {
        (viewModel as? EditFacilityViewModel)?.let { facilityViewModel ->
            val userViewModel = SharedUserViewModel.user(this@EditFacilityModuleFragment)

            // We need to get the user first as we need the author and source. Only the first
            // emission creates the document.
            userViewModel.observe(
                safeViewLifecycleOwner,
                object : Observer<User?> {
                    override fun onChanged(user: User?) {
                        userViewModel.removeObserver(this)
                        facilityViewModel.newDocument(uri.toString()) { newDocument ->
                            if (newDocument != null) {
                                val document = newDocument.newBuilder()
                                    .title(uri.lastPathSegment)
                                    .meta(
                                        Meta.builder()
                                            .author(user?.meta?.author)
                                            .source(user?.meta?.source).build()
                                    ).build()

                                facilityViewModel.addDocument(document)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Clicking "see all" has no effect here.
     */
    override fun onSeeAllClicked(fragment: EditDocumentsFragment) {
    }

    /**
     * The document is looked up by id in the current facility. If there is no facility, the view
     * model has another type, or no document matches the id, nothing happens. REMOVE removes the
     * document through the view model; VIEW opens it in a PDF dialog under a fixed tag.
     */
    override fun onDocumentAction(fragment: EditDocumentsFragment, documentId: String, action: DocumentAction) {
        viewModel.ooi.value?.let { facility ->
            (viewModel as? EditFacilityViewModel)?.let { facilityViewModel ->
                facility.documents?.firstOrNull { it.id == documentId }?.let { document ->
                    when (action) {
                        DocumentAction.REMOVE -> facilityViewModel.removeDocument(document)
                        DocumentAction.VIEW -> showDialog(PDFDialogFragment.newInstance(document), TAG_PDF_DIALOG_FRAGMENT)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by the input filter and the counter in onCreateView.
         */
        private const val FACILITY_LOCATION_MAX_CHARACTER_COUNT = 200
        /**
         * The bundle key for the once-only geometry picker flag.
         */
        private const val STATE_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"
        /**
         * Fragment tags for the documents child fragment and the PDF dialog.
         */
        private const val TAG_EDIT_DOCUMENTS_FRAGMENT = "edit_documents_fragment"
        private const val TAG_PDF_DIALOG_FRAGMENT = "pdf_dialog_fragment"

        /**
         * The module title is always put into the arguments; "ooi_id" is put only when an id is
         * given, so a null id leaves that key absent.
         */
        @JvmStatic
        fun newInstance(ooiId: String? = null): EditFacilityModuleFragment =
            EditFacilityModuleFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.facilityLocation)
                    if (ooiId != null) {
                        putString("ooi_id", ooiId)
                    }
                }
            }
    }
}
