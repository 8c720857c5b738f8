/*
 * Drives a shared edit screen for a detailed item: it builds the common layout, binds the item the
 * view model publishes and sends user edits back to the view model. Each emission of viewModel.ooi
 * detaches every registered text watcher and switch listener, refreshes the title, map, images and
 * buttons, calls the subclass hook and then reattaches the listeners. Save buttons, the map edit
 * button and the exit dialog flush pending delayed text first, then ask the view model to save and
 * emit a navigation event, which handleNavigationEvent turns into closing, preview or geometry
 * editing. Dialog answers are routed by fragment tag. Image and publish-switch actions wait for
 * the shared user before they change the item.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import com.zendelix.showcase.framework.util.LocationConverter.toApiLocation
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.zendelix.formatter.Formatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel.NavigationEvent
import com.zendelix.showcase.viewmodel.SharedUserViewModel
import com.zendelix.showcase.content.editdetails.EditImagesFragment
import com.zendelix.showcase.content.editdetails.EditImagesFragment.ImageAction
import com.zendelix.showcase.content.gallery.ImageAtIndexFactory
import com.zendelix.showcase.content.gallery.ImageGalleryFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TranslateBottomBehavior
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.geojson.FeatureFactory

/**
 * Base for edit screens of one item type T, built through builder V; subclasses supply the custom
 * layout, the view model, the reaction to data changes and geometry editing.
 */
abstract class EditOoiModuleFragment<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> : ModuleFragment(), EditImagesFragment.Listener,
    BaseFragment.BackPressListener, AlertDialogFragment.Listener, EditImageLicenseModuleFragment.Listener {

    /**
     * Tags identify child fragments for lookup and reuse, and tell onClick which dialog was
     * answered.
     */
    companion object {
        private const val TAG_EDIT_IMAGES_FRAGMENT = "edit_images_fragment"
        private const val TAG_SUBMODULE_FRAGMENT = "submodule_fragment"
        private const val TAG_LOGIN_DIALOG = "login_dialog"
        private const val TAG_DISCARD_DIALOG = "discard_dialog"
        private const val TAG_DELETE_DIALOG = "delete_dialog"
        private const val TAG_MAP_BOX_FRAGMENT = "map_box_fragment"
    }

    protected lateinit var viewModel: EditOoiViewModel<T, V>

    /**
     * Watchers are stored here by registerEditText and only attached to their EditText inside
     * enableListeners, so programmatic text changes during binding never reach the view model.
     */
    private lateinit var textWatchers: MutableMap<EditText, DelayedTextWatcher>
    /**
     * Same scheme as textWatchers: listeners are attached in enableListeners and replaced by null
     * in disableListeners.
     */
    private lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>

    protected lateinit var formatter: Formatter

    /**
     * Stays null when showStaticMap is false or the transaction could not be committed, so every
     * use goes through a null-safe call.
     */
    protected var mapBoxFragment: MapBoxFragment? = null
    private var toolbar: Toolbar? = null
    private var loadingStateView: LoadingStateView? = null
    private var contentContainer: ViewGroup? = null
    private var buttonLayout: ViewGroup? = null
    private var btnMapEdit: Button? = null
    private var textTitle: EditText? = null
    private var btnDelete: Button? = null
    protected var btnLeft: Button? = null
    protected var btnRight: Button? = null
    private var editImagesFragment: EditImagesFragment? = null

    /**
     * Hooks with defaults that subclasses override to hide the title or delete button, skip the
     * recently viewed basket, drop the static map or change alert texts.
     */
    protected open val showEditTitle: Boolean
        get() = true

    protected open val showDeleteButton: Boolean
        get() = true

    protected open val addToRecentlyViewed: Boolean
        get() = true

    protected open val showStaticMap: Boolean
        get() = true

    protected open val alertDeleteTextId: Int
        get() = R.string.alert_delete_text

    protected open val alertDiscardTextId: Int
        get() = R.string.alert_reset_generic

    protected open val alertSaveTextId: Int
        get() = R.string.alert_save_text

    /**
     * Layout resource inflated into custom_content_container during onCreateView, before
     * onViewAttached receives that container.
     */
    abstract fun customLayoutId(): Int

    /**
     * Called after every ooi emission, including null, while listeners are detached, so subclasses
     * can fill their views without feeding edits back.
     */
    protected abstract fun onDataChanged(data: T?)

    protected abstract fun editGeometry()

    /**
     * Called once per onCreate, before initialize, and the result is kept in viewModel.
     */
    protected abstract fun createViewModel(): EditOoiViewModel<T, V>

    /**
     * The map overlay is hidden before every event, including skipped ones; events outside the
     * four handled cases are only logged.
     */
    protected open fun handleNavigationEvent(navigationEvent: NavigationEvent) {

        hideMapOverlay()

        when (navigationEvent) {
            NavigationEvent.CLOSE_SAVED -> closeAfterSave()
            NavigationEvent.CLOSE_DELETED -> closeAfterDelete()
            NavigationEvent.PREVIEW -> showPreview()
            NavigationEvent.EDIT_GEOMETRY -> editGeometry()
            else -> Logger.debug(this::class.java.name, "Skip navigation event: $navigationEvent")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ooiId = arguments?.getString("ooi_id")

        // Only an existing item (id present) is added, and only on first creation, so a restored
        // fragment does not add it again.
        if (ooiId != null && savedInstanceState == null && addToRecentlyViewed) {
            RepositoryManager.instance(context).baskets
                .updateItems(
                    BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
                    BasketsRepository.Utils.BasketOp.ADD,
                    ooiId
                )
                .async(null) // Fire and forget
        }

        viewModel = createViewModel()
        // The view model receives the id, null for a new item, and the optional "initial_args"
        // bundle.
        viewModel.initialize(ooiId, arguments?.getBundle("initial_args"))

        // The maps must exist before onCreateView, because the title and subclass views register
        // into them there.
        textWatchers = HashMap()
        compoundButtonListeners = HashMap()
        formatter = Formatter.create(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_ooi_module, inflater, container)

        toolbar = holder.findView<Toolbar>(R.id.toolbar)

        setupToolbar(toolbar)

        // showExitDialog returns true when it opened a dialog; otherwise the screen closes at once
        // without saving.
        toolbar?.setNavigationOnClickListener {
            if (!showExitDialog()) {
                closeWithoutChanges()
            }
        }

        if (showStaticMap && LocationConverter.canCommitTransaction(this)) {

            mapBoxFragment = MapBoxFragment.newInstance(false)
            mapBoxFragment?.let {
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.static_map_fragment_container, it, TAG_MAP_BOX_FRAGMENT)
                    .commit()
            }

            btnMapEdit = holder.findView<Button>(R.id.static_map_button_edit)
            btnMapEdit?.text = requireContext().getString(editGeometryButtonText())
            // Pending delayed text is flushed first so the save triggered before geometry editing
            // contains the latest typing.
            btnMapEdit?.setOnClickListener {
                forceUpdateTextListeners()
                viewModel.saveAndNavigate(NavigationEvent.EDIT_GEOMETRY)
            }

        } else {
            val mapLayout = holder.findView<View>(R.id.static_map_layout)
            mapLayout?.visibility = View.GONE
        }

        loadingStateView = holder.findView<LoadingStateView>(R.id.loading_state)

        contentContainer = holder.findView<ViewGroup>(R.id.content_container)
        // Content and bottom buttons stay invisible until updateProgressState reaches an idle
        // state.
        contentContainer?.visibility = View.INVISIBLE

        buttonLayout = holder.findView<ViewGroup>(R.id.button_layout_bottom)
        buttonLayout?.visibility = View.INVISIBLE

        textTitle = holder.findFloatingEditText(R.id.edit_title)
        val textTitleContainer = holder.findView<View>(R.id.edit_title)

        if (showEditTitle) {
            textTitleContainer?.visibility = View.VISIBLE
            registerEditText(textTitle, object : DelayedTextWatcher() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { title(editable.toString()) }
                }
            })
        } else {
            // When the title is hidden its top margin is zeroed before the container is set to
            // GONE.
            val marginLayoutParams = textTitleContainer?.layoutParams as? ViewGroup.MarginLayoutParams
            if (marginLayoutParams != null) {
                marginLayoutParams.topMargin = 0
                textTitleContainer.layoutParams = marginLayoutParams
            }
            textTitleContainer?.visibility = View.GONE
        }

        // A non-null id means an existing item is being edited; null means a new one.
        val ooiId = arguments?.getString("ooi_id")

        btnDelete = holder.findView<Button>(R.id.button_delete)
        btnDelete?.setOnClickListener {
            // Existing item: delete confirmation. New item already saved once: the same dialog
            // with the discard text. New item never saved: the screen closes with no dialog. For
            // example, id null and isAlreadySaved false leads straight to closeWithoutSave.
            if (ooiId != null || viewModel.isAlreadySaved()) {
                val deleteText =
                    if (ooiId != null) alertDeleteTextId else alertDiscardTextId
                showDialog(AlertDialogFragment.builder()
                    .message(getString(deleteText))
                    .positiveButton(getString(R.string.yes))
                    .negativeButton(getString(R.string.no))
                    .build(),
                    TAG_DELETE_DIALOG)
            } else {
                closeWithoutSave()
            }
        }

        // Existing items honour showDeleteButton; for new items the same button is relabelled as
        // discard and always stays shown.
        if (ooiId != null) {
            btnDelete?.visibility = if (showDeleteButton) View.VISIBLE else View.GONE
        } else {
            btnDelete?.setText(R.string.discard)
        }

        btnLeft = holder.findView<Button>(R.id.button_left)
        // Both bottom buttons flush delayed text and then save; left leads to closing, right to
        // the preview.
        btnLeft?.setOnClickListener {
            forceUpdateTextListeners()
            viewModel.saveAndNavigate(NavigationEvent.CLOSE_SAVED)
        }

        btnRight = holder.findView<Button>(R.id.button_right)
        btnRight?.setOnClickListener {
            forceUpdateTextListeners()
            viewModel.saveAndNavigate(NavigationEvent.PREVIEW)
        }

        // Only the container's visibility changes, so findView still finds it below and the images
        // fragment is still added into the hidden container.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            holder.findView<View>(R.id.edit_images_fragment_container)?.also { it.isGone = true }
        }

        inflater.inflate(customLayoutId(), holder.findView<ViewGroup>(R.id.custom_content_container))

        // After recreation the fragment manager already holds the images fragment under its tag,
        // so a new one is created only when the lookup fails.
        editImagesFragment = childFragmentManager.findFragmentByTag(TAG_EDIT_IMAGES_FRAGMENT) as? EditImagesFragment

        if (LocationConverter.canCommitTransaction(this) && editImagesFragment == null && holder.findView<View>(R.id.edit_images_fragment_container) != null) {
            editImagesFragment = EditImagesFragment.newInstance(getString(R.string.media))
            editImagesFragment?.let {
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.edit_images_fragment_container, it, TAG_EDIT_IMAGES_FRAGMENT)
                    .commit()
            }
        }

        // Subclasses get the container that now holds their inflated custom layout.
        onViewAttached(holder.findView(R.id.custom_content_container))

        return holder.containerView
    }

    override fun onDestroyView() {
        // Listeners are detached before the views go away so that no pending delayed watcher keeps
        // writing through them.
        disableListeners()
        super.onDestroyView()
    }

    /**
     * Adds or removes the behavior that translates the bottom buttons; it has no effect unless the
     * parent is a CoordinatorLayout.
     */
    protected fun setButtonLayoutTranslateBottomBehaviorEnabled(enabled: Boolean) {
        val lp = buttonLayout?.layoutParams as? CoordinatorLayout.LayoutParams
        lp?.behavior = if (enabled) TranslateBottomBehavior() else null
    }

    /**
     * Maps the loading state to visibility: idle shows content and buttons, busy and error hide
     * them with INVISIBLE so their layout space is kept, and other states only update
     * loadingStateView.
     */
    protected fun updateProgressState(state: LoadingStateView.LoadingState) {

        loadingStateView?.state = state

        when (state) {
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                contentContainer?.isVisible = true
                buttonLayout?.isVisible = true
            }
            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                contentContainer?.isInvisible = true
                buttonLayout?.isInvisible = true
            }
            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                contentContainer?.isInvisible = true
                buttonLayout?.isInvisible = true
                // The error state offers a reload that asks the view model to fetch the item
                // again.
                loadingStateView?.message = context?.getString(R.string.action_try_reload)
                loadingStateView?.setOnReloadClickListener { viewModel.reload() }
            }
            else -> {
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts busy, so nothing is editable until the first ooi emission.
        updateProgressState(LoadingStateView.LoadingState.BUSY)

        viewModel.ooi.observe(safeViewLifecycleOwner, object : Observer<T?> {
            override fun onChanged(data: T?) {

                // Detaching first keeps setText and other programmatic updates below from being
                // reported as user edits; enableListeners at the end attaches them again.
                disableListeners()

                if (data != null) {

                    updateProgressState(LoadingStateView.LoadingState.IDLE)

                    // A null or blank title keeps whatever title the toolbar already shows.
                    toolbar?.title = data.title.takeIf { !it.isNullOrBlank() } ?: toolbar?.title
                    TextViewUtils.setText(textTitle, data.title)

                    mapBoxFragment?.requestController { controller ->
                        controller ?: return@requestController
                        val layerBuilder = controller.getSnippetLayerManager()
                            .newBuilder()
                            .excludeSnippetIds()
                            .build()

                        val feature = FeatureFactory.createFeature(requireContext(), data)

                        // The item is added to the layer only when FeatureFactory can build a
                        // feature for it; the layer is added and the item shown in every case.
                        if (feature != null) {
                            controller.addLayer(layerBuilder.addDetailed(data))
                        }

                        controller.addLayer(layerBuilder)
                        controller.showDetailed(data, false)
                    }

                    editImagesFragment?.setImages(data.images)
                    // Save is allowed once the item has been saved before or the view model
                    // reports it can be saved; handlePermissions below may disable it again.
                    btnLeft?.isEnabled = viewModel.isAlreadySaved() || viewModel.isSaveable
                } else if (!viewModel.hadNonNullData()) {
                    updateProgressState(LoadingStateView.LoadingState.ERRONEOUS)
                }

                onDataChanged(data)

                // For content not owned by the user, permissions decide the buttons; missing meta
                // yields an empty set, which disables delete, save and map edit.
                if (data != null && resources.getBoolean(R.bool.dms__enabled)) {
                    val isOwned = RepositoryManager.instance(requireContext()).utils()
                        .isOwnedContent(data)
                    if (!isOwned) {
                        handlePermissions(data.meta?.permissions ?: setOf())
                    }
                }

                enableListeners()
            }
        })

        viewModel.navigationEvent.observe(safeViewLifecycleOwner, object : Observer<NavigationEvent?> {
            override fun onChanged(navigationEvent: NavigationEvent?) {

                // Null navigation values are ignored, so only real events reach
                // handleNavigationEvent.
                if (navigationEvent == null)
                    return

                handleNavigationEvent(navigationEvent)
            }
        })
    }

    /**
     * Registering only stores the pair; a null view is ignored, and registering the same view
     * again replaces its watcher.
     */
    protected fun registerEditText(editText: EditText?, delayedTextWatcher: DelayedTextWatcher) {
        editText?.also { textWatchers[it] = delayedTextWatcher }
    }

    /**
     * Convenience overload that wraps a lambda in a DelayedTextWatcher.
     */
    protected fun registerEditText(editText: EditText?, onTextChanged: (Editable) -> Unit) =
        registerEditText(editText, object : DelayedTextWatcher() {
            override fun onTextChanged(editable: Editable) = onTextChanged(editable)
        })

    protected fun registerCompoundButton(compoundButton: CompoundButton?, listener: CompoundButton.OnCheckedChangeListener) {
        compoundButton?.also { compoundButtonListeners[it] = listener }
    }

    /**
     * Each button follows one permission, e.g. a set holding only UPDATE disables delete but
     * enables save and map edit.
     */
    protected open fun handlePermissions(permissions: Set<Permission>) {
        btnDelete?.isEnabled = permissions.contains(Permission.DELETE)
        btnLeft?.isEnabled = permissions.contains(Permission.UPDATE)
        btnMapEdit?.isEnabled = permissions.contains(Permission.UPDATE)
    }

    protected open fun closeAfterSave() {
        // The confirmation text is shown before leaving the screen.
        Toast.makeText(context, alertSaveTextId, Toast.LENGTH_SHORT).show()
        navigateBack()
    }

    protected open fun closeWithoutSave() {
        navigateBack()
    }

    protected open fun closeWithoutChanges() {
        navigateBack()
    }

    protected open fun closeAfterDelete() {
        navigateBack()
    }

    protected open fun editGeometryButtonText() = R.string.edit_btn

    /**
     * Does nothing while the view model holds no item; otherwise it opens the current item in
     * preview mode.
     */
    protected open fun showPreview() {
        viewModel.ooi.value?.also {
            hideMapOverlay()
            fragmentNavigator.navigateTo(DetailPageFragment.newInstance(it, DetailPageFragment.Mode.PREVIEW), null)
        }
    }

    /**
     * Pops the sub-module pushed by openSubModule, unless the transaction is not allowed at that
     * moment.
     */
    override fun onBackRequested(fragment: BaseFragment?) {
        if (!LocationConverter.canCommitTransaction(this)) {
            return // Bail out silently
        }

        childFragmentManager.popBackStack()
    }

    /**
     * The base class may consume back first; otherwise either the discard dialog opens or the
     * screen closes, so back is always consumed here.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) {
            return true
        }

        return showExitDialog() || run {
            closeWithoutChanges()
            true
        }
    }

    /**
     * Asks about unsaved changes only for an item already saved once; returns false when no dialog
     * was shown so callers close directly.
     */
    private fun showExitDialog(): Boolean {
        if (viewModel.isAlreadySaved()) {
            showDialog(AlertDialogFragment.builder()
                .message(context?.getString(R.string.alert_discard_changes))
                .positiveButton(getString(R.string.yes))
                .neutralButton(getString(R.string.cancel))
                .negativeButton(getString(R.string.no))
                .build(),
                TAG_DISCARD_DIALOG)

            return true
        }

        return false
    }

    /**
     * Dialogs are told apart by their tag. In the discard dialog yes saves and closes, no closes
     * without saving and the neutral cancel only dismisses.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            TAG_DELETE_DIALOG -> {
                fragment.dismiss()

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    viewModel.deleteAndExit()
                }
            }
            TAG_DISCARD_DIALOG -> {
                fragment.dismiss()

                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        forceUpdateTextListeners()
                        viewModel.saveAndNavigate(NavigationEvent.CLOSE_SAVED)
                    }
                    DialogInterface.BUTTON_NEGATIVE -> closeWithoutSave()
                }
            }
        }
    }

    /**
     * Left empty; there is no "see all" action on this screen.
     */
    override fun onSeeAllClicked(fragment: EditImagesFragment) {}

    //region EditImagesFragment.Listener

    override fun onNewImage(fragment: EditImagesFragment, uri: Uri, location: Location?) {
        // Waits for the first user emission and removes the observer straight away, so each new
        // image is handled only once.
        val userViewModel = SharedUserViewModel.user(this)
        userViewModel.observe(safeViewLifecycleOwner, object : Observer<User?> {
            override fun onChanged(user: User?) {
                userViewModel.removeObserver(this)

                // The view model creates the image from the URI; a null result drops it, otherwise
                // location, author and source from the user's meta, and the gallery relation, are
                // added before it is stored.
                viewModel.newImage(uri.toString()) { image ->
                    image ?: return@newImage

                    val imageWithMeta = image.newBuilder()
                        .point(location?.toApiLocation())
                        .meta(
                            Meta.builder()
                                .author(user?.meta?.author)
                                .source(user?.meta?.source)
                                .build()
                        )
                        .addRelation(ImageSnippet.Relation.IS_GALLERY)
                        .build()

                    viewModel.addImage(imageWithMeta)
                }
            }
        })
    }

    /**
     * Ignores the action when there is no item or no image with that id.
     */
    override fun onImageAction(fragment: EditImagesFragment, imageId: String, action: ImageAction) {
        val data = viewModel.ooi.value ?: return
        val image = data.images?.firstOrNull { it.id == imageId } ?: return

        when (action) {
            ImageAction.VIEW -> {
                val images = data.images ?: return

                fragmentNavigator.navigateTo(
                    if (images.size == 1) {
                        ImageAtIndexFactory.create(images)
                    } else {
                        ImageGalleryFactory.create(images)
                    }, editImagesFragment?.getSharedElements())
            }
            ImageAction.EDIT -> {
                // Reads the user once, then opens the licence editor for this image as a
                // sub-module.
                val userViewModel = SharedUserViewModel.user(this)
                userViewModel.observe(safeViewLifecycleOwner, object : Observer<User?> {
                    override fun onChanged(user: User?) {
                        userViewModel.removeObserver(this)
                        openSubModule(EditImageLicenseModuleFragment.newInstance(user,
                                                                                 getString(R.string.edit_image),
                                                                                 image))
                    }
                })
            }
            ImageAction.SET_PRIMARY -> {
                // Marks a copy of the image with the primary relation and passes it to addImage.
                val primaryImage = image.newBuilder()
                    .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .build()

                viewModel.addImage(primaryImage)
            }
            ImageAction.REMOVE -> {
                viewModel.removeImage(image)
            }
            else -> {
            }
        }
    }
    //endregion

    //region EditImageLicenseModuleFragment.Listener

    override fun onImageChanged(image: Image) {
        // Receives the image edited in the licence sub-module and hands it to the view model.
        viewModel.updateImage(image)
    }
    //endregion

    private fun enableListeners() {
        // Pending delayed callbacks are cancelled first so that no change from before binding is
        // applied after it.
        cancelTextListeners()
        textWatchers.forEach { it.key.addTextChangedListener(it.value) }
        compoundButtonListeners.forEach { it.key.setOnCheckedChangeListener(it.value) }
    }

    /**
     * Also cancels pending delayed callbacks, so edits not yet delivered are dropped rather than
     * applied to new data.
     */
    private fun disableListeners() {
        cancelTextListeners()
        textWatchers.forEach { it.key.removeTextChangedListener(it.value) }
        compoundButtonListeners.forEach { it.key.setOnCheckedChangeListener(null) }
    }

    private fun cancelTextListeners() =
        textWatchers.values.forEach { it.cancel() }

    /**
     * Delivers pending delayed text immediately; every save path calls this before
     * saveAndNavigate.
     */
    protected fun forceUpdateTextListeners() =
        textWatchers.values.forEach { it.forceUpdate() }

    /**
     * The sub-module replaces the content of its container and goes on the back stack, so back, or
     * onBackRequested, returns to the edit screen.
     */
    protected fun openSubModule(fragment: BaseFragment) {

        if (!LocationConverter.canCommitTransaction(this)) {
            return // Bail out silently
        }

        hideMapOverlay()

        fragment.enterTransition = Transitions.createTransition(context, Gravity.END)
        fragment.exitTransition = Transitions.createTransition(context, Gravity.END)

        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment, TAG_SUBMODULE_FRAGMENT)
            .addToBackStack(TAG_SUBMODULE_FRAGMENT)
            .commit()

    }

    /**
     * Subclasses register the returned listener for their publish switch through
     * registerCompoundButton.
     */
    protected fun createPublishSwitchListener(): CompoundButton.OnCheckedChangeListener {
        return PublishSwitchListener()
    }

    protected inner class PublishSwitchListener internal constructor() : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
            // Checked means published, unchecked means new; the change is applied only once a user
            // is known.
            val workflowState = if (isChecked) Meta.WorkflowState.PUBLISHED else Meta.WorkflowState.NEW
            val userViewModel = SharedUserViewModel.user(this@EditOoiModuleFragment)
            val userObserver = PublishUserObserver(workflowState, compoundButton, isChecked)

            userViewModel.observe(safeViewLifecycleOwner, userObserver)
        }

        private inner class PublishUserObserver internal constructor(
                private val workflowState: Meta.WorkflowState,
                private val compoundButton: CompoundButton?,
                private val isChecked: Boolean
        ) : Observer<User?> {

            override fun onChanged(user: User?) {
                // With a user, the existing meta is copied into a builder and only its workflow
                // state is replaced.
                if (user != null) {
                    viewModel.update { data ->
                        val metaBuilder = LocationConverter.toMetaBuilder(data.meta)
                        meta(metaBuilder.workflow(workflowState).build())
                    }
                } else {
                    //rollback
                    compoundButton?.setOnCheckedChangeListener(null)
                    compoundButton?.isChecked = !isChecked
                    compoundButton?.setOnCheckedChangeListener(this@PublishSwitchListener)

                    AppNavigationUtils.showLogin(this@EditOoiModuleFragment, tag = TAG_LOGIN_DIALOG)
                }
            }
        }
    }
}
