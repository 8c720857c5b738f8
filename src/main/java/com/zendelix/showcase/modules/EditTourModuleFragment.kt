/*
 * Hosts the edit screen for a single tour, built on the shared OOI edit base with a tour-specific
 * view model and a second view model that reports which detail editors a category supports. The
 * arguments carry the tour id and an origin. The origin decides where each close path navigates
 * afterwards. Sub-module pickers opened from the selection buttons report back through the
 * listener callbacks. Each callback applies its change with viewModel.update, whose lambda
 * receives the current tour as its parameter and the builder as its receiver. Every resulting tour
 * arrives in onDataChanged, which redraws the fields and switches the bottom buttons between the
 * planned-tour state and the normal-tour state.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import com.zendelix.showcase.framework.util.LocationConverter.ratingInfoBuilder
import com.zendelix.showcase.framework.util.LocationConverter.clientEditBuilder
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import com.zendelix.showcase.framework.util.LocationConverter
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditDetailsViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.EditTourViewModel
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.content.editdetails.DescriptionTextsKey
import com.zendelix.showcase.content.editdetails.EditDetailsModuleFragment
import com.zendelix.showcase.content.edit.EditGettingThereModuleFragment
import com.zendelix.showcase.content.editdetails.EditSpecificDetailsModuleFragment
import com.zendelix.showcase.content.edit.EditTourDescriptionModuleFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.LoginRequiredDialogFragment
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

/**
 * Fragment that edits a Tour through Tour.Builder and also acts as the listener for the category,
 * details, getting-there, specific-details and description sub-modules it opens, so their edits
 * flow back into the same view model.
 */
class EditTourModuleFragment : EditOoiModuleFragment<Tour, Tour.Builder>(),
    CategoryTreePickerModuleFragment.Listener,
    EditDetailsModuleFragment.Listener,
    EditGettingThereModuleFragment.Listener,
    EditSpecificDetailsModuleFragment.Listener,
    EditTourDescriptionModuleFragment.Listener {

    /**
     * Read once in onCreate, defaulting to EDIT_TOUR; only TOUR_PLANNER and CONVERT_TRACK change
     * behaviour in the close callbacks below.
     */
    private var origin: Origin? = null

    /**
     * Stays null unless the base view's container is a CoordinatorLayout, so every later use goes
     * through safe calls.
     */
    private var scrollContainer: NestedScrollView? = null
    /**
     * Created in onCreateView only in the CoordinatorLayout case and rebound with each new tour in
     * onDataChanged.
     */
    private var elevationProfileView: OoiElevationProfileView? = null

    private var textShortDescription: EditText? = null
    private var selectionBtnCategory: SelectionButton? = null
    private var layoutEditRouteData: ViewGroup? = null
    private var selectionBtnGettingThere: SelectionButton? = null
    private var selectionBtnSpecificDetails: SelectionButton? = null
    private var selectionBtnDetails: SelectionButton? = null
    private var selectionBtnDescription: SelectionButton? = null
    private var switchPublish: Switch? = null

    /**
     * Created in onCreate, so it is ready before onDataChanged asks it for the resolvable views of
     * a category.
     */
    private lateinit var editDetailsViewModel: EditDetailsViewModel

    /**
     * Alert text dialog.
     */
    override val alertSaveTextId: Int
        get() = if (viewModel.ooi.value?.hasLabel(Label.PLAN) == true) {
            // A tour still labelled PLAN gets the planner's save title; a null tour or one without
            // the label falls through to the generic tour text.
            R.string.tourplanner_saveDialog_title_plan
        } else {
            R.string.alert_save_tour_text
        }

    override val alertDiscardTextId: Int
        get() = R.string.alert_reset_tour

    override val alertDeleteTextId: Int
        get() = R.string.alert_delete_tour_text

    /**
     * Tour-specific layout that the base class inflates into its own frame.
     */
    override fun customLayoutId(): Int = R.layout.layout_edit_tour

    override fun createViewModel(): EditOoiViewModel<Tour, Tour.Builder> {
        // Scoped to this fragment, so the edit state survives configuration changes but is not
        // shared with other screens.
        return ViewModelProvider(this).get(EditTourViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The id value is discarded here; the check only makes a missing argument fail at creation
        // instead of later.
        arguments?.getString("ooi_id")
            ?: throw RuntimeException("Cant be started without id argument")

        // A missing or null origin argument falls back to EDIT_TOUR, which triggers no extra
        // navigation on close.
        this.origin = arguments?.getSerializable(ARG_ORIGIN) as Origin? ?: Origin.EDIT_TOUR

        // Also fragment-scoped, and kept separate from viewModel; it only supplies the
        // resolvable-view list observed in onDataChanged.
        editDetailsViewModel = ViewModelProvider(this).get(EditDetailsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Wraps the base class's view so the typed findView helpers can be used for the lookups
        // below.
        val view = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        // Hidden until onDataChanged knows whether the tour is planned and gives the button its
        // text and action.
        btnRight?.visibility = View.GONE

        // Only a CoordinatorLayout root gets the top margin and the profile view; any other root
        // skips both.
        val viewGroup = view.containerView as? CoordinatorLayout
        if (viewGroup != null) {
            scrollContainer = viewGroup.findViewById(R.id.scroll_container)

            // Add a top margin
            val layoutParams = scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams
            if (layoutParams != null && scrollContainer != null) {
                // 22 dp is converted to pixels for the device density before being applied.
                layoutParams.topMargin = DisplayUtils.dpToPx(requireContext(), 22f)
                scrollContainer?.layoutParams = layoutParams
            }

            // Add the profile view to the scrolling content, below the editor's fields (laid over
            // the content below the app bar, it hid the title and the category)
            elevationProfileView = OoiElevationProfileView(requireContext())
            ScreenUtils.adjustForStatusBar(requireActivity(), elevationProfileView)
            val content = viewGroup.findViewById<ViewGroup>(R.id.content_container)
            // The profile is inserted at the current index of the images container, which pushes
            // that container down by one slot; if that child is not found, indexOfChild returns -1
            // and addView appends at the end.
            content.addView(elevationProfileView, content.indexOfChild(content.findViewById(R.id.edit_images_fragment_container)))
        }

        this.textShortDescription = view.findFloatingEditText(R.id.edit_tour_short_description)
        // On each change the whole texts object is rebuilt from the current tour with only the
        // short text replaced, so the other text fields keep their values.
        registerEditText(textShortDescription, object : DelayedTextWatcher() {
            override fun onTextChanged(text: Editable) {
                viewModel.update { currentData -> val builder = this
                    builder.texts(currentData.texts.toTextsBuilder().shortText(text.toString()).build())
                }
            }
        })

        layoutEditRouteData = view.findView<ViewGroup>(R.id.layout_edit_route_data)
        // Shown again only for tours without the PLAN label, in onDataChanged.
        layoutEditRouteData?.visibility = View.GONE

        selectionBtnCategory = view.findView<SelectionButton>(R.id.selection_button_category)
        selectionBtnCategory?.setOnClickListener {
            // The pre-selection holds at most one id, the tour's current category, and stays empty
            // when there is no tour or no category.
            val preSelection = HashSet<String>()
            viewModel.ooi.value?.category?.id?.let {
                preSelection.add(it)
            }

            val treePickerFragment = CategoryTreePickerModuleFragment.builder()
                .dataSource(CategoryTreeLiveData.DataSource.ROUTING_TOUR_TREE)
                .title(resources.getString(R.string.category))
                .selectedIds(preSelection)
                .selectable(true, true)
                .build()

            treePickerFragment.enterTransition = Transitions.createTransition(context, Gravity.END)
            treePickerFragment.exitTransition = Transitions.createTransition(context, Gravity.END)

            // The picker's choice comes back through onSelectedCategoriesChanged.
            openSubModule(treePickerFragment)
        }

        selectionBtnGettingThere = view.findView<SelectionButton>(R.id.selection_button_getting_there)
        selectionBtnGettingThere?.setOnClickListener {
            // Without a loaded tour the click does nothing; the same pattern guards the details
            // and description buttons.
            viewModel.ooi.value?.let {
                openSubModule(EditGettingThereModuleFragment.newInstance(it))
            }
        }

        selectionBtnSpecificDetails = view.findView<SelectionButton>(R.id.selection_button_specific_details)
        // Shown only once the category's resolvable views include an exposition or belay editor.
        selectionBtnSpecificDetails?.visibility = View.GONE

        selectionBtnDetails = view.findView<SelectionButton>(R.id.selection_button_details)
        selectionBtnDetails?.setOnClickListener {
            viewModel.ooi.value?.let {
                openSubModule(EditDetailsModuleFragment.newInstance(it))
            }
        }

        selectionBtnDescription = view.findView<SelectionButton>(R.id.selection_button_description)
        selectionBtnDescription?.setOnClickListener {
            viewModel.ooi.value?.let {
                openSubModule(EditTourDescriptionModuleFragment.newInstance(it))
            }
        }

        switchPublish = view.findView<Switch>(R.id.switch_publish)
        // Registered through the base class alongside the text fields, with the publish behaviour
        // supplied by the base.
        registerCompoundButton(switchPublish, createPublishSwitchListener())

        // Hide community
        if (!resources.getBoolean(R.bool.community__enabled)) {
            switchPublish?.visibility = View.GONE
            view.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return view.containerView
    }

    /**
     * For tours coming from the planner or from a converted track, a save also moves to the
     * personal page, unless the community module is already open, and then always shows the
     * login-required dialog.
     */
    override fun closeAfterSave() {
        super.closeAfterSave()

        // Handle origin completion
        if (origin == Origin.TOUR_PLANNER || origin == Origin.CONVERT_TRACK) {
            if (!fragmentNavigator.isModuleOpen("community")) {
                fragmentNavigator.navigateTo(MyPageModuleFragment.newInstance(), null)
            }

            showDialog(LoginRequiredDialogFragment.newInstance(), LoginRequiredDialogFragment::class.java.name)
        }
    }

    /**
     * Leaving a planner tour unchanged returns to the planner in viewing mode for the same tour
     * id.
     */
    override fun closeWithoutChanges() {
        super.closeWithoutChanges()

        // Handle origin completion
        if (origin == Origin.TOUR_PLANNER) {
            viewModel.ooi.value?.let {
                fragmentNavigator.navigateTo(
                    TourPlannerModuleFragment.newInstance(
                        tourId = it.id,
                        editingMode = false
                    ),
                    null
                )
            }
        }
    }

    /**
     * Mirrors closeWithoutChanges: discarding edits on a planner tour also reopens the planner in
     * viewing mode.
     */
    override fun closeWithoutSave() {
        super.closeWithoutSave()

        // Handle origin completion
        if (origin == Origin.TOUR_PLANNER) {
            viewModel.ooi.value?.let {
                fragmentNavigator.navigateTo(
                    TourPlannerModuleFragment.newInstance(
                        tourId = it.id,
                        editingMode = false
                    ),
                    null
                )
            }
        }
    }

    /**
     * Geometry is edited in the planner, opened here without an editingMode argument, so the
     * planner's default applies.
     */
    override fun editGeometry() {
        viewModel.ooi.value?.let {
            fragmentNavigator.navigateTo(TourPlannerModuleFragment.newInstance(tourId = it.id), null)
        }
    }

    /**
     * Previous tour passed to onDataChanged, kept to detect the moment the PLAN label disappears;
     * it is overwritten on every call, including with null.
     */
    private var lastTourData: Tour? = null
    /**
     * The LiveData currently observed for resolvable views, kept so its observer can be removed
     * before a new one is attached.
     */
    private var resolvableViewsLiveData: LiveData<*>? = null
    /**
     * Called with each new tour state; a null tour changes no views and only resets lastTourData.
     */
    override fun onDataChanged(data: Tour?) {
        if (data != null) {
            // Planned tours hide the route data and turn the right button into a confirmation
            // step; completing the tour is handled in onClick.
            if (data.hasLabel(Label.PLAN)) {
                layoutEditRouteData?.visibility = View.GONE
                btnLeft?.setText(R.string.save)
                btnRight?.visibility = View.VISIBLE
                btnRight?.setText(R.string.complete_tour)
                btnRight?.setOnClickListener {
                    val dialog = AlertDialogFragment.builder()
                        .title(getString(R.string.complete_tour))
                        .message(getString(R.string.complete_tour_text))
                        .positiveButton(getString(R.string.complete_tour))
                        .neutralButton(getString(R.string.cancel))
                        .build()
                    // This literal must match TAG_CONVERT_TO_ROUTE_DIALOG, because onClick
                    // identifies the dialog by its tag.
                    showDialog(dialog, "convert_to_route_dialog")
                }
            } else {
                layoutEditRouteData?.visibility = View.VISIBLE
                btnLeft?.setText(R.string.save)
                btnRight?.visibility = View.VISIBLE
                btnRight?.setText(R.string.preview)
                btnRight?.setOnClickListener {
                    // Force text updates
                    forceUpdateTextListeners()
                    // The flush above has to happen before the save so the preview is created from
                    // the latest typed text.
                    viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
                }
            }

            // A null short text hides the field instead of showing it empty.
            TextViewUtils.setTextOrHide(textShortDescription, data.texts?.short)
            selectionBtnCategory?.subText = data.category?.title

            elevationProfileView?.bind(
                oa,
                OAGlide.with(this),
                formatter,
                data
            )

            // The switch is checked only for the PUBLISHED workflow state; a null meta leaves it
            // unchecked.
            switchPublish?.isChecked = data.meta?.workflow == Meta.WorkflowState.PUBLISHED

            val dmsEnabled = resources.getBoolean(R.bool.dms__enabled)
            // Only with DMS enabled and for content the user does not own does the PUBLISH
            // permission decide whether the switch is enabled; otherwise its enabled state is left
            // to handlePermissions.
            if (dmsEnabled && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)) {
                switchPublish?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) == true
            }

            // Blinking anim when the PLAN label was removed: scroll to the route data & highlight it
            if (lastTourData != null && lastTourData?.hasLabel(Label.PLAN) == true && data.hasLabel(Label.PLAN).not()) {
                handler.postDelayed({
                    // The callback runs 200 ms later, so the fragment may be detached by then, and
                    // requireContext would throw in that case.
                    if (!isAdded || isStateSaved) {
                        return@postDelayed
                    }

                    // Scroll to the needed position
                    scrollContainer?.smoothScrollTo(0, layoutEditRouteData?.top ?: 0)

                    // Blink
                    val drawable = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.background_blink_transition
                    ) as TransitionDrawable
                    layoutEditRouteData?.background = drawable
                    // Starts the drawable's transition over 1000 ms.
                    drawable.startTransition(1000)
                }, 200)
            }

            // A tour without a category asks for the views of the empty id.
            val currentCategoryId = data.category?.id.orEmpty()
            // Each tour change creates a new LiveData; without this removal, observers of earlier
            // categories would keep toggling the button.
            resolvableViewsLiveData?.removeObservers(safeViewLifecycleOwner)
            editDetailsViewModel.getResolvableViews(currentCategoryId).also { resolvableViewsLiveData = it }.observe(
                safeViewLifecycleOwner,
                { resolvableViews: List<ResolvableView?>? ->
                    if (resolvableViews != null &&
                        (resolvableViews.contains(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT) ||
                                resolvableViews.contains(ResolvableView.BELAY_BLOCK_EDIT))
                    ) {
                        selectionBtnSpecificDetails?.visibility = View.VISIBLE
                        // The listener captures the tour from this call, and it is reassigned
                        // whenever a newer emission arrives.
                        selectionBtnSpecificDetails?.setOnClickListener {
                            openSubModule(
                                EditSpecificDetailsModuleFragment.newInstance(
                                    data,
                                    resolvableViews.filterNotNull()
                                )
                            )
                        }
                    } else {
                        selectionBtnSpecificDetails?.visibility = View.GONE
                    }
                }
            )
        }

        // Recorded last so the PLAN check above compares against the previous tour and not the
        // current one.
        lastTourData = data
    }

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        super.onClick(fragment, which)

        // Only the complete-tour dialog is handled here; other dialogs are left to the base
        // implementation.
        if (TAG_CONVERT_TO_ROUTE_DIALOG == fragment.tag) {
            fragment.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Remove PLAN label
                val currentLabels = viewModel.ooi.value?.let {
                    // toMutableSet returns a new set, so the loaded tour's labels are not changed
                    // in place.
                    it.labels?.toMutableSet()
                } ?: linkedSetOf()
                // For example, labels {PLAN, PUBLIC_TRANSPORT_FRIENDLY} become
                // {PUBLIC_TRANSPORT_FRIENDLY}; without a tour the empty fallback set is written.
                currentLabels.remove(Label.PLAN)
                // The update produces a tour without PLAN, which makes onDataChanged reveal the
                // route data and play the blink.
                viewModel.update { labels(currentLabels) }
            }
        }
    }

    override fun handlePermissions(permissions: Set<Permission>) {
        super.handlePermissions(permissions)
        // Besides the base handling, the publish switch is enabled only when PUBLISH is among the
        // granted permissions.
        switchPublish?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is used, and an empty selection changes nothing.
        val category = selectedCategories.firstOrNull()
        if (category != null) {
            viewModel.update { currentData -> val builder = this
                builder.category(category)
                val currentPath = currentData.path
                // GPX and recorded paths keep their geometry; any other input type gets its path
                // regenerated for the new category.
                if (currentPath.meta.inputType != InputType.GPX && currentPath.meta.inputType != InputType.RECORDED) {
                    val newPath = LocationConverter.pathWithCategory(currentData.path, category)
                    builder.path(newPath)
                    val newMetrics = LocationConverter.metricsOf(newPath)
                    builder.metrics(newMetrics)
                    // The new metrics are written both to the tour and to its clientEdit copy so
                    // the two stay equal.
                    builder.clientEdit(currentData.clientEdit.clientEditBuilder().metrics(newMetrics).build())
                }
            }
        }
    }

    /**
     * Each getting-there key replaces exactly one field of the texts, keeping the rest from the
     * current tour.
     */
    override fun onTextChanged(key: EditGettingThereModuleFragment.GettingThereTextsKey, text: String) {
        viewModel.update { currentData -> val builder = this
            when (key) {
                EditGettingThereModuleFragment.GettingThereTextsKey.GETTING_THERE -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .gettingThere(text)
                            .build()
                    )
                }
                EditGettingThereModuleFragment.GettingThereTextsKey.PUBLIC_TRANSIT -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .publicTransit(text)
                            .build()
                    )
                }
                EditGettingThereModuleFragment.GettingThereTextsKey.PARKING -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .parking(text)
                            .build()
                    )
                }
            }
        }
    }

    override fun onPublicTransportFriendlyChanged(publicTransportFriendly: Boolean) {
        // Adds or removes the single label to match the switch state from the getting-there
        // module.
        viewModel.update { val builder = this
            if (publicTransportFriendly) {
                builder.addLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            } else {
                builder.removeLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            }
        }
    }

    /**
     * EditTourDescriptionModuleFragment
     */
    override fun onTextChanged(key: DescriptionTextsKey, text: String) {
        // Same replace-one-field pattern as the getting-there texts, covering the ten description
        // keys.
        viewModel.update { currentData -> val builder = this
            when (key) {
                DescriptionTextsKey.SHORT -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .shortText(text)
                            .build()
                    )
                }
                DescriptionTextsKey.LONG -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .longText(text)
                            .build()
                    )
                }
                DescriptionTextsKey.DIRECTIONS -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .directions(text)
                            .build()
                    )
                }
                DescriptionTextsKey.ADDITIONAL_INFO -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .additionalInformation(text)
                            .build()
                    )
                }
                DescriptionTextsKey.STARTING_POINT -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .startingPoint(text)
                            .build()
                    )
                }
                DescriptionTextsKey.DESTINATION -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .destination(text)
                            .build()
                    )
                }
                DescriptionTextsKey.TERMS -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .terms(text)
                            .build()
                    )
                }
                DescriptionTextsKey.TIP -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .tip(text)
                            .build()
                    )
                }
                DescriptionTextsKey.SAFETY_GUIDELINES -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .safetyGuidelines(text)
                            .build()
                    )
                }
                DescriptionTextsKey.EQUIPMENT -> {
                    builder.texts(
                        currentData.texts.toTextsBuilder()
                            .equipment(text)
                            .build()
                    )
                }
            }
        }
    }

    /**
     * EditDetailsModuleFragment
     */
    override fun onRatingInfoValueChanged(key: EditDetailsModuleFragment.RatingInfoKey, value: Int) {
        // Each rating key replaces one value of the rating info and rebuilds it from the current
        // tour's values.
        viewModel.update { currentData -> val builder = this
            when (key) {
                EditDetailsModuleFragment.RatingInfoKey.EXPERIENCE -> {
                    builder.ratingInfo(
                        currentData.ratingInfo.ratingInfoBuilder()
                            .experience(value)
                            .build()
                    )
                }
                EditDetailsModuleFragment.RatingInfoKey.LANDSCAPE -> {
                    builder.ratingInfo(
                        currentData.ratingInfo.ratingInfoBuilder()
                            .landscape(value)
                            .build()
                    )
                }
                EditDetailsModuleFragment.RatingInfoKey.TECHNIQUE -> {
                    builder.ratingInfo(
                        currentData.ratingInfo.ratingInfoBuilder()
                            .technique(value)
                            .build()
                    )
                }
                EditDetailsModuleFragment.RatingInfoKey.STAMINA -> {
                    builder.ratingInfo(
                        currentData.ratingInfo.ratingInfoBuilder()
                            .stamina(value)
                            .build()
                    )
                }
            }
        }
    }

    override fun onSeasonChanged(season: Season) {
        // The receiver is the builder, so this sets the season directly without reading the
        // current tour.
        viewModel.update { season(season) }
    }

    override fun onAttributeStateChanged(item: TreePickerFragment.TreeItem?, selected: Boolean) {
        viewModel.update { currentData -> val builder = this
            // Selecting appends to the current properties list; deselecting keeps only the tags
            // whose name differs from the item key, so every tag with that key is removed.
            var updatedProperties = currentData.properties
            if (selected) {
                // Takes the key and title from the tree item.
                val newAttribute = Tag.builder().name(item?.key).title(item?.title).build() as Tag
                updatedProperties.add(newAttribute)
            } else {
                updatedProperties = updatedProperties.filter { it.name != item?.key }
            }
            builder.properties(updatedProperties)
        }
    }

    override fun onWinterInfoChanged(winterInfo: WinterInfo) {
        // Replaces the winter info as a whole.
        viewModel.update { winterInfo(winterInfo) }
    }

    override fun onExpositionChanged(expositions: Set<Exposition>) {
        // Replaces the whole exposition set rather than merging it.
        viewModel.update { exposition(expositions) }
    }

    /**
     * Where the editor was opened from; IMPORT and EDIT_TOUR get no origin-specific handling in
     * the close callbacks.
     */
    enum class Origin {
        CONVERT_TRACK,

        EDIT_TOUR,

        IMPORT,

        TOUR_PLANNER
    }

    companion object {
        private const val ARG_ORIGIN = "arg_origin"
        /**
         * Matches the tag literal used when the complete-tour dialog is shown.
         */
        private const val TAG_CONVERT_TO_ROUTE_DIALOG = "convert_to_route_dialog"

        @JvmStatic
        fun newInstance(tour: Tour, origin: Origin): EditTourModuleFragment {
            // Only the id is passed on, so the fragment works from the tour stored under that id,
            // not from this object.
            return newInstance(tour.id, origin)
        }

        @JvmStatic
        fun newInstance(tourId: String, origin: Origin): EditTourModuleFragment {
            val arguments = Bundle()
            // The id key is the one onCreate requires; omitting it makes onCreate throw.
            arguments.putString("ooi_id", tourId)
            arguments.putSerializable(ARG_ORIGIN, origin)
            return EditTourModuleFragment().also { it.arguments = arguments }
        }
    }

}
