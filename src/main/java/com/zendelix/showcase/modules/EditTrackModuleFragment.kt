/*
 * Edits a track inside the editor screen supplied by EditOoiModuleFragment, adding a
 * short-description field, a category picker, a publish switch, an elevation profile and an
 * undo-crop button. Field edits are written back through viewModel.update as builder changes, and
 * onDataChanged pushes each new Track into the views and keeps it in lastTrackData for
 * editGeometry. Confirmation dialogs are shown under fixed tags that onClick dispatches on.
 * Converting first saves with CUSTOM_ACTION, which handleNavigationEvent turns into
 * convertToRoute, and the conversion state then drives the progress view and the jump to the tour
 * editor. Instances need the arguments that newInstance writes, because onCreate throws without an
 * id.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.ConvertTrackToRouteViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.EditTrackViewModel
import com.zendelix.showcase.content.category.CategoryTreePickerModuleFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.TrackRecorderInfoDialogFragment
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton

class EditTrackModuleFragment : EditOoiModuleFragment<Track, Track.Builder>(),
    CategoryTreePickerModuleFragment.Listener {

    /**
     * Set once in onCreate and read only by closeAfterSave to decide the follow-up after saving.
     */
    private var origin: Origin? = null
    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var textShortDescription: EditText? = null
    private var selectionBtnCategory: SelectionButton? = null
    private var undoCroppingButton: StandardButton? = null
    private var switchPublish: Switch? = null
    /**
     * Last track received by onDataChanged, possibly null; editGeometry reads its id from here.
     */
    private var lastTrackData: Track? = null
    /**
     * Holds the same view model as the base viewModel, but in its concrete type so onClick can
     * call undoCropping on it.
     */
    private lateinit var editTrackViewModel: EditTrackViewModel
    private lateinit var convertTrackToRouteViewModel: ConvertTrackToRouteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id key is the one newInstance writes; creating the fragment without it fails
        // immediately.
        if (arguments?.getString("ooi_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }
        // A missing or absent origin argument falls back to EDIT_TRACK, so closeAfterSave then
        // does nothing extra.
        val o = arguments?.getSerializable("arg_origin") as Origin?
        origin = o ?: Origin.EDIT_TRACK
        convertTrackToRouteViewModel =
            ViewModelProvider(this).get(ConvertTrackToRouteViewModel::class.java)
    }

    override val alertDiscardTextId: Int get() = R.string.alert_reset_generic

    override val alertDeleteTextId: Int get() = R.string.alert_delete_text

    override val alertSaveTextId: Int get() = R.string.alert_save_text

    override fun editGeometryButtonText(): Int = R.string.crop_track

    override fun customLayoutId(): Int = R.layout.layout_edit_track

    override fun createViewModel(): EditOoiViewModel<Track, Track.Builder> {
        // Stored before returning so editTrackViewModel refers to the same instance the base class
        // uses.
        editTrackViewModel = ViewModelProvider(this).get(EditTrackViewModel::class.java)
        return editTrackViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        val holder: LayoutHolder =
            LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        btnRight?.visibility = View.VISIBLE
        btnRight?.setText(R.string.complete_tour)
        // The click only asks for confirmation; the conversion starts from onClick when the
        // "convert_to_route_dialog" tag is confirmed.
        btnRight?.setOnClickListener {
            showDialog(
                AlertDialogFragment.builder()
                    .message(getString(R.string.createRoute_text))
                    .positiveButton(getString(R.string.complete_tour))
                    .negativeButton(getString(R.string.cancel))
                    .build(), "convert_to_route_dialog"
            )
        }

        (holder.containerView as? CoordinatorLayout)?.run {
            scrollContainer = findViewById(R.id.scroll_container)
            scrollContainer?.let { nestedScrollView ->
                val topMarginLp = nestedScrollView.layoutParams as? ViewGroup.MarginLayoutParams
                // The 22dp top margin is applied only when the scroll container's layout params
                // support margins; otherwise they stay unchanged.
                if (topMarginLp != null) {
                    topMarginLp.topMargin = DisplayUtils.dpToPx(requireContext(), 22F)
                    nestedScrollView.layoutParams = topMarginLp
                }
            }
            elevationProfileView = OoiElevationProfileView(requireContext())

            ScreenUtils.adjustForStatusBar(requireActivity(), elevationProfileView!!)

            // The profile goes to the scrolling content, below the editor's fields (laid over the
            // content below the app bar, it hid the title, the category and the community)
            val content = findViewById<ViewGroup>(R.id.content_container)
            // Inserted at the index of the images container, so the profile sits just before it;
            // if that container is not a direct child, indexOfChild gives -1 and addView appends
            // at the end.
            content.addView(elevationProfileView, content.indexOfChild(content.findViewById(R.id.edit_images_fragment_container)))
        }

        textShortDescription = holder.findFloatingEditText(R.id.edit_track_short_description)
        // Each change replaces only the short text and keeps the other text fields of the current
        // data.
        registerEditText(textShortDescription, object : DelayedTextWatcher() {
            override fun onTextChanged(text: Editable) {
                viewModel.update { currentData ->
                    texts(
                        currentData.texts.toTextsBuilder()
                            .shortText(text.toString())
                            .build()
                    )
                }
            }
        })

        selectionBtnCategory = holder.findView(R.id.selection_button_category)
        selectionBtnCategory?.setOnClickListener(View.OnClickListener {
            // The picker opens with the current category preselected, or with nothing selected
            // when the track has no category.
            val selectedCategoryIds = HashSet<String>()
            viewModel.ooi.value?.category?.id?.let { selectedCategoryIds.add(it) }

            val builder = CategoryTreePickerModuleFragment.builder()
                .dataSource(CategoryTreeLiveData.DataSource.ROUTING_TOUR_TREE)
                .title(resources.getString(R.string.category))
                .selectedIds(selectedCategoryIds)
                .selectable(true, true)
            val fragment = builder.build()
            // Both transitions use Gravity.END, so the picker slides in and out on the end side.
            fragment.setEnterTransition(Transitions.createTransition(context, Gravity.END))
            fragment.setExitTransition(Transitions.createTransition(context, Gravity.END))
            openSubModule(fragment)
        })

        // Built in code with a themed context and a borderless style, since the layout has no such
        // button.
        undoCroppingButton = StandardButton(
            ContextThemeWrapper(
                context,
                R.style.AppTheme_Base_LinkTextButton
            ),
            null,
            com.zendelix.skyline.R.style.Widget_AppCompat_Button_Borderless
        )
        undoCroppingButton?.text = getString(R.string.undo_crop)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        undoCroppingButton?.layoutParams = layoutParams
        undoCroppingButton?.setOnClickListener(
            View.OnClickListener {
                showDialog(
                    AlertDialogFragment.builder().title(getString(R.string.undo_crop))
                        .message(getString(R.string.undo_crop_alert))
                        .positiveButton(getString(R.string.button_yes))
                        .negativeButton(getString(R.string.button_no))
                        .build(),
                    "undo_cropping_dialog"
                )
            }
        )
        // Index 1 puts the button right after the first child of content_container; it starts
        // visible until onDataChanged decides.
        holder.findView<LinearLayout>(R.id.content_container)?.addView(undoCroppingButton, 1)

        switchPublish = holder.findView(R.id.switch_publish)
        registerCompoundButton(switchPublish, createPublishSwitchListener())
        // When the community feature is off, the switch and its header are hidden together.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            switchPublish?.visibility = View.GONE
            val headerCommunity: View? = holder.findView<View>(R.id.header_community)
            headerCommunity?.visibility = View.GONE
        }
        return holder.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        convertTrackToRouteViewModel.state().observe(
            viewLifecycleOwner
        ) { state ->
            if (state == null) {
                return@observe
            }
            // The `!!` throws if a non-null state object carries no state value; NONE changes
            // nothing.
            when (state.state!!) {
                ConvertTrackToRouteViewModel.State.BUSY -> {
                    updateProgressState(LoadingStateView.LoadingState.BUSY)
                }
                ConvertTrackToRouteViewModel.State.NONE -> {}
                ConvertTrackToRouteViewModel.State.DONE -> {
                    updateProgressState(LoadingStateView.LoadingState.IDLE)
                    // DONE without a tour only clears the busy indicator. With a tour, the back
                    // stack is cleared so back cannot return to this editor, and the tour editor
                    // opens with origin IMPORT.
                    if (state.tour != null) {
                        fragmentNavigator.clearBackStack()
                        fragmentNavigator.navigateTo(
                            EditTourModuleFragment.newInstance(
                                state.tour, EditTourModuleFragment.Origin.IMPORT
                            ), null
                        )
                    }
                }
            }
        }
    }

    override fun handleNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        // CUSTOM_ACTION comes from saveAndNavigate in onClick, so conversion runs after saving and
        // uses the current track id; a missing id skips conversion silently.
        if (navigationEvent === EditOoiViewModel.NavigationEvent.CUSTOM_ACTION) {
            viewModel.ooi.value?.id?.let { convertTrackToRouteViewModel.convertToRoute(it) }
        } else {
            super.handleNavigationEvent(navigationEvent)
        }
    }

    override fun closeAfterSave() {
        super.closeAfterSave()
        // Only tracks coming from the recorder get the extra steps: My Page opens unless a module
        // named "community" is already open, and then the recorder info dialog is shown.
        if (origin === Origin.TRACK_RECORDER) {
            if (!fragmentNavigator.isModuleOpen("community")) {
                fragmentNavigator.navigateTo(MyPageModuleFragment.newInstance(), null)
            }
            showDialog(
                TrackRecorderInfoDialogFragment.newInstance(),
                TrackRecorderInfoDialogFragment::class.java.name
            )
        }
    }

    override fun editGeometry() {
        // Nothing happens until onDataChanged has delivered a track with an id.
        lastTrackData?.id?.let { id ->
            fragmentNavigator.navigateTo(
                TrackCroppingModuleFragment.newInstance(
                    id
                ), null
            )
        }
    }

    override fun onDataChanged(data: Track?) {
        data?.let {
            btnLeft?.setText(R.string.save)
            TextViewUtils.setTextIfPresent(textShortDescription, it.texts?.short)
            selectionBtnCategory?.subText = it.category?.title

            // Rebound on every data change, so the profile follows crops and path changes.
            elevationProfileView?.bind(oa, OAGlide.with(this), formatter, it)

            // Unchecked for any workflow other than PUBLISHED, including missing meta.
            switchPublish?.isChecked = it.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // Undo is only offered for a valid crop range while the original path is still known
            it.path?.meta?.summary?.let { summary ->
                val start = summary.cutStartTime
                val end = summary.cutEndTime
                // Example: cutStartTime 10 and cutEndTime 50 with an original path shows the
                // button; 50 and 50, a negative value or no original path hides it. With no
                // summary the visibility is left as it was.
                val isCropped: Boolean = start != null
                        && end != null
                        && start >= 0
                        && end >= 0
                        && start < end
                        && it.path?.original != null
                undoCroppingButton?.visibility = if (isCropped) View.VISIBLE else View.GONE
            }

            // With DMS enabled and content the user does not own, the switch is enabled only with
            // PUBLISH permission; for owned content the enabled state is left as set elsewhere.
            if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(
                    requireContext()
                ).utils().isOwnedContent(data)
            ) {
                switchPublish?.isEnabled =
                    it.meta?.permissions?.contains(Permission.PUBLISH) ?: false
            }
        }
        // Assigned even for null, so a null update clears what editGeometry can use.
        lastTrackData = data
    }

    override fun handlePermissions(permissions: Set<Permission>) {
        super.handlePermissions(permissions)
        // Runs after the base handling and sets the switch's enabled state from PUBLISH alone,
        // regardless of ownership.
        switchPublish?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is used; an empty selection leaves the track unchanged.
        selectedCategories.firstOrNull()?.let { category ->
            viewModel.update { currentData ->
                this.category(category)
                val meta = currentData.path!!.meta
                // GPX and recorded paths keep their geometry. Other input types get a path
                // recomputed for the new category and metrics recomputed from it. The `!!` calls
                // throw if path or its meta is null.
                if (meta!!.inputType != InputType.GPX && currentData.path!!.meta!!.inputType != InputType.RECORDED) {
                    val newCategoryLine = LocationConverter.pathWithCategory(
                        currentData.path!!,
                        category
                    )
                    path(newCategoryLine)
                    metrics(LocationConverter.metricsOf(newCategoryLine))
                }
            }
        }
    }

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        super.onClick(fragment, which)
        // Both tagged dialogs are dismissed before acting, and only the positive button leads to a
        // change; dialogs with other tags are left to the base onClick.
        if ("convert_to_route_dialog" == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CUSTOM_ACTION)
            }
        } else if ("undo_cropping_dialog" == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                editTrackViewModel.undoCropping()
            }
        }
    }

    /**
     * Read back from the arguments in onCreate; TRACK_RECORDER adds the post-save navigation and
     * dialog.
     */
    enum class Origin {
        TRACK_RECORDER,
        EDIT_TRACK,
    }

    companion object {
        @JvmStatic
        fun newInstance(track: Track, origin: Origin): EditTrackModuleFragment =
            newInstance(track.id!!, origin)

        @JvmStatic
        fun newInstance(trackId: String, origin: Origin): EditTrackModuleFragment {
            val bundle = Bundle()
            // These keys must match the ones read in onCreate, or the fragment throws there or
            // falls back to EDIT_TRACK.
            bundle.putString("ooi_id", trackId)
            bundle.putSerializable("arg_origin", origin)
            val fragment = EditTrackModuleFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
