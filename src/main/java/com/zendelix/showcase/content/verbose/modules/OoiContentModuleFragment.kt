package com.zendelix.showcase.content.verbose.modules

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.OoiDetailedViewModel
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView
import com.zendelix.showcase.framework.AdViewHelper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.StandardButton

/**
 * Base for module fragments that show one part of a detailed OOI. It observes the loaded
 * OoiDetailed, routes it to a per-type handler, and offers helpers that append views to the
 * container in the order they are called.
 */
open class OoiContentModuleFragment : ModuleFragment(), Observer<OoiDetailed>, OoiDetailedAction {

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    interface Listener {
        fun requestVerboseAction(action: VerboseAction)
    }

    protected lateinit var viewModel: OoiDetailedViewModel

    protected var ooiDetailed: OoiDetailed? = null

    /**
     * View for the main action button
     */
    protected var btnAction: StandardButton? = null

    /**
     * The [LinearLayout] the content views are added to
     */
    protected var container: LinearLayout? = null

    /**
     * Set [OoiDetailed] for visual representation
     *
     * @param ooiDetailed the [OoiDetailed] object
     */
    override fun onChanged(ooiDetailed: OoiDetailed?) {
        // A null emission is ignored. The previously shown ooiDetailed and the views built from it
        // stay in place.
        if (ooiDetailed == null) {
            return
        }
        // Stored before dispatch so handlers and later helper calls can read the current object
        // through this property.
        this.ooiDetailed = ooiDetailed

        // Double dispatch: the object calls back the handle overload for its concrete type. Each
        // overload here forwards to handleAsDetailed, so a subclass can override one type or all
        // of them at once.
        ooiDetailed.apply(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the parent fragment when there is one, so sibling modules under the same
        // parent share one view model and its loaded data. A standalone module falls back to its
        // own scope.
        viewModel = ViewModelProvider(parentFragment ?: this).get(OoiDetailedViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The toolbar, action button and container are looked up from this layout. The helpers
        // below depend on container being set here.
        val view = LayoutHolder.inflate(R.layout.fragment_content_module_ooi, inflater, container)

        val toolbar = view.findView(R.id.toolbar) as Toolbar
        this.btnAction = view.findView(R.id.standard_action_button) as StandardButton

        setupToolbar(toolbar)

        this.container = view.findView(R.id.linear_layout_container) as LinearLayout

        // onViewAttached runs only after btnAction and container are assigned, so code it triggers
        // can already use them.
        return view.containerView.apply {
            onViewAttached(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Arguments are read from the parent first, so embedded modules take the ooi id the parent
        // was started with. Their own arguments are used only when there is no parent.
        val args = parentFragment?.arguments ?: arguments

        // Nothing is loaded when there are no arguments or no "ooi_id". The type and share token
        // may be null and are passed through as they are.
        args?.let { bundle ->
            bundle.getString("ooi_id")?.let { ooiId ->
                val ooiType = bundle.getSerializable("ooi_type") as OoiType?
                val shareToken = bundle.getString("ooi_share_token")

                // This fragment is the observer, and it is tied to safeViewLifecycleOwner. Updates
                // arrive in onChanged only while that owner's lifecycle allows it.
                viewModel.loadDetailed(ooiId, ooiType, shareToken).observe(safeViewLifecycleOwner, this)
            }
        }
    }

    /**
     * Default does nothing, so a module that overrides no handler shows no content for any type.
     */
    protected open fun handleAsDetailed(ooiDetailed: OoiDetailed) {
        // no-op
    }

    // OoiDetailedAction

    override fun handle(tour: Tour) {
        handleAsDetailed(tour)
    }

    override fun handle(track: Track) {
        handleAsDetailed(track)
    }

    override fun handle(poi: Poi) {
        handleAsDetailed(poi)
    }

    override fun handle(gastronomy: Gastronomy) {
        handleAsDetailed(gastronomy)
    }

    override fun handle(region: Region) {
        handleAsDetailed(region)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        handleAsDetailed(avalancheReport)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        handleAsDetailed(accessibilityReport)
    }

    override fun handle(comment: Comment) {
        handleAsDetailed(comment)
    }

    override fun handle(condition: Condition) {
        handleAsDetailed(condition)
    }

    override fun handle(event: Event) {
        handleAsDetailed(event)
    }

    override fun handle(lodging: Lodging) {
        handleAsDetailed(lodging)
    }

    override fun handle(offer: Offer) {
        handleAsDetailed(offer)
    }

    override fun handle(story: Story) {
        handleAsDetailed(story)
    }

    override fun handle(skiResort: SkiResort) {
        handleAsDetailed(skiResort)
    }

    override fun handle(literature: Literature) {
        handleAsDetailed(literature)
    }

    override fun handle(basket: Basket) {
        handleAsDetailed(basket)
    }

    override fun handle(hut: Hut) {
        handleAsDetailed(hut)
    }

    override fun handle(user: User) {
        handleAsDetailed(user)
    }

    override fun handle(organization: Organization) {
        handleAsDetailed(organization)
    }

    override fun handle(facility: Facility) {
        handleAsDetailed(facility)
    }

    override fun handle(task: Task) {
        handleAsDetailed(task)
    }

    override fun handle(image: Image) {
        handleAsDetailed(image)
    }

    override fun handle(document: Document) {
        handleAsDetailed(document)
    }

    override fun handle(guide: Guide) {
        handleAsDetailed(guide)
    }

    override fun handle(customPage: CustomPage) {
        handleAsDetailed(customPage)
    }

    override fun handle(landingPage: LandingPage) {
        handleAsDetailed(landingPage)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        handleAsDetailed(knowledgePage)
    }

    protected fun requestVerboseAction(action: VerboseAction) {
        // Without a bound listener the action is dropped silently.
        listener?.requestVerboseAction(action)
    }

    //region View creation methods
    /**
     * Add a view to the container with given width and height.
     *
     * @param view the view to add
     * @param width the width of the view or `LayoutParams.WRAP_CONTENT` or `LayoutParams.MATCH_PARENT`
     * @param height the height of the view or `LayoutParams.WRAP_CONTENT` or `LayoutParams.MATCH_PARENT`
     */
    protected fun addView(view: View, width: Int, height: Int) {
        addView(view, LinearLayoutCompat.LayoutParams(width, height))
    }

    /**
     * Add a view to the container with given layout params
     *
     * @param view the view to add
     * @param layoutParams the [ViewGroup.LayoutParams] for the view
     */
    protected fun addView(view: View, layoutParams: ViewGroup.LayoutParams) {
        // Before onCreateView has set the container, this is a silent no-op and the view is never
        // shown.
        container?.addView(view, layoutParams)
    }

    /**
     * Add a view with a key and a value to the container
     *
     * @param keyResource the resource id for the string to display as key
     * @param value the string to display as value
     */
    @JvmOverloads
    fun addKeyValueView(
        keyResource: Int,
        value: String,
        backgroundResource: Int = 0,
        onClickListener: View.OnClickListener? = null,
        infoOnClickListener: View.OnClickListener? = null
    ) {
        // getString needs the fragment to be attached, so this overload must not be called while
        // detached.
        addKeyValueView(getString(keyResource), value, backgroundResource, onClickListener, infoOnClickListener)
    }

    /**
     * Add a view with a key and a value to the container
     *
     * @param key the string to display as key
     * @param value the string to display as value
     */
    @JvmOverloads
    fun addKeyValueView(
        key: String,
        value: String,
        backgroundResource: Int = 0,
        onClickListener: View.OnClickListener? = null,
        infoOnClickListener: View.OnClickListener? = null
    ) {
        val selectionButton = SelectionButton(requireContext())
        selectionButton.text = key
        selectionButton.valueText = value
        selectionButton.dividerColor = ColorDrawable(ContextCompat.getColor(requireContext(), R.color.oa_gray_divider))
        // Without a click listener the row is made non-clickable instead of showing touch feedback
        // with no action.
        if (onClickListener == null) {
            selectionButton.disableClick()
        } else {
            selectionButton.setOnClickListener(onClickListener)
        }

        // 0 means keep the button's default background, since 0 is never a valid resource id.
        if (backgroundResource != 0) {
            selectionButton.setBackgroundResource(backgroundResource)
        }

        // The info icon appears only when there is a handler for it.
        if (infoOnClickListener != null) {
            selectionButton.setEndIcon(R.drawable.ic_info_blue_gray_24dp, infoOnClickListener)
        }

        addView(selectionButton, MATCH_PARENT, MATCH_PARENT)
    }

    /**
     * Add a view to the container consisting of a title header and the description text below it.
     *
     * @param titleResourceId the resource id for the title string
     * @param description the description shown below the title
     * @param backgroundResourceId the background resource id for the view (or `0` for no background)
     * @return the [HeaderDescriptionView]
     */
    protected fun addHeaderDescriptionView(titleResourceId: Int, description: String, backgroundResourceId: Int): HeaderDescriptionView {
        // Delegates with no short description and no top separator.
        return addHeaderDescriptionView(titleResourceId, null, description, backgroundResourceId, false)
    }

    /**
     * Add a view to the container consisting of a title header and the description text below it.
     *
     * @param titleResourceId the resource id for the title string
     * @param description the description shown below the title
     * @param showTopSeparator true if a separator should be shown at the top and false otherwise
     * @return the [HeaderDescriptionView]
     */
    @JvmOverloads
    protected fun addHeaderDescriptionView(
        titleResourceId: Int,
        description: String?,
        showTopSeparator: Boolean = false
    ): HeaderDescriptionView = addHeaderDescriptionView(titleResourceId, null, description, 0, showTopSeparator)

    /**
     * Add a view to the container consisting of a title header and the description text below it.
     *
     * @param titleResourceId the resource id for the title string
     * @param shortDescription the short description
     * @param description the description
     * @param backgroundResourceId the background resource id for the view (or `0` for no background)
     * @param showTopSeparator true if a separator should be shown at the top and false otherwise
     * @return the [HeaderDescriptionView]
     */
    protected fun addHeaderDescriptionView(
        titleResourceId: Int,
        shortDescription: String?,
        description: String?,
        backgroundResourceId: Int,
        showTopSeparator: Boolean
    ): HeaderDescriptionView {
        val headerDescriptionView = HeaderDescriptionView(context)

        headerDescriptionView.setHeader(titleResourceId)
        // A null short description or description leaves that part unset, not set to empty text.
        shortDescription?.let { headerDescriptionView.setShortDescription(it) }
        description?.let { headerDescriptionView.setDescription(it) }

        // 0 keeps the default background.
        if (backgroundResourceId != 0) {
            headerDescriptionView.setBackgroundResource(backgroundResourceId)
        }

        // Always called, so passing false actively turns the separator off instead of relying on a
        // default.
        headerDescriptionView.enableSeparator(showTopSeparator)

        addView(headerDescriptionView, WRAP_CONTENT, WRAP_CONTENT)

        return headerDescriptionView
    }

    /**
     * Add a view to the container consisting of a title header and the description text below it.
     *
     * @param title the title string
     * @param description the description shown below the title
     * @param showTopSeparator true if a separator should be shown at the top and false otherwise
     * @return the [HeaderDescriptionView]
     */
    protected fun addHeaderDescriptionView(
        title: String?,
        description: String?,
        showTopSeparator: Boolean
    ): HeaderDescriptionView {
        val headerDescriptionView = HeaderDescriptionView(context)

        // A null title leaves the header unset.
        title?.let { headerDescriptionView.setHeader(title) }
        description?.let { headerDescriptionView.setDescription(it) }

        headerDescriptionView.enableSeparator(showTopSeparator)

        addView(headerDescriptionView, WRAP_CONTENT, WRAP_CONTENT)

        return headerDescriptionView
    }

    /**
     * Add a view to the container consisting of a header.
     *
     * @param title the title string
     * @param backgroundResourceId the background resource id for the view (or `0` for no background)
     * @param showTopSeparator true if a separator should be shown at the top and false otherwise
     * @return the [HeaderDescriptionView]
     */
    @JvmOverloads
    protected fun addHeaderView(
        title: String,
        backgroundResourceId: Int = 0,
        showTopSeparator: Boolean = false
    ): HeaderDescriptionView {
        val headerDescriptionView = HeaderDescriptionView(context)

        headerDescriptionView.setHeaderText(title, true)

        // 0 keeps the default background.
        if (backgroundResourceId != 0) {
            headerDescriptionView.setBackgroundResource(backgroundResourceId)
        }

        // Always applied, so false explicitly hides the top separator.
        headerDescriptionView.setSeparatorEnabled(showTopSeparator, true)

        // Unlike the header-description helpers, which wrap their width, headers span the full
        // container width.
        addView(headerDescriptionView, MATCH_PARENT, WRAP_CONTENT)

        return headerDescriptionView
    }

    /**
     * Add a view to the container consisting of a header.
     *
     * @param titleResourceId the resource id for the title string
     * @param backgroundResourceId the background resource id for the view (or `0` for no background)
     * @param showTopSeparator true if a separator should be shown at the top and false otherwise
     * @return the [HeaderDescriptionView]
     */
    @JvmOverloads
    protected fun addHeaderView(
        titleResourceId: Int,
        backgroundResourceId: Int = 0,
        showTopSeparator: Boolean = false
    ): HeaderDescriptionView {
        val headerDescriptionView = HeaderDescriptionView(context)

        headerDescriptionView.setHeaderTextResource(titleResourceId, true)

        // 0 keeps the default background.
        if (backgroundResourceId != 0) {
            headerDescriptionView.setBackgroundResource(backgroundResourceId)
        }

        headerDescriptionView.setSeparatorEnabled(showTopSeparator, true)

        addView(headerDescriptionView, MATCH_PARENT, WRAP_CONTENT)

        return headerDescriptionView
    }

    /**
     * Add a selection button like view with a transparent divider to the container.
     *
     * @param textResourceId the resource id for the string
     * @param imageResourceId the resource id for the image
     * @return the created view
     */
    internal fun addIconAndTextView(textResourceId: Int, imageResourceId: Int): View {
        val selectionButton = SelectionButton(requireContext())
        selectionButton.text = selectionButton.resources.getString(textResourceId)
        selectionButton.setStartImage(imageResourceId)
        // A transparent divider, unlike the gray one in addKeyValueView, so consecutive icon rows
        // show no separator line.
        selectionButton.dividerColor = selectionButton.resources.getDrawable(R.color.oa_transparent)
        addView(selectionButton, WRAP_CONTENT, WRAP_CONTENT)

        return selectionButton
    }

    /**
     * Add a [DividerView] to the container.
     */
    protected fun addDividerView(): View {
        val dividerView = DividerView(requireContext())
        addView(dividerView, MATCH_PARENT, WRAP_CONTENT)

        return dividerView
    }

    /**
     * Add an [AdMobView] with 20dp padding at top and bottom to the container.
     */
    protected fun addAdView() {
        val admobView = AdMobView(requireContext())
        // 20 dp converted to pixels for the current screen density. For example, at density 2.0
        // this is 40 px.
        val px = DisplayUtils.dpToPx(requireContext(), 20f)
        // Padding is applied only at top and bottom. The relative form keeps start and end correct
        // in right-to-left layouts.
        admobView.setPaddingRelative(0, px, 0, px)

        addView(admobView, MATCH_PARENT, WRAP_CONTENT)

        // Called after the view is added to the container.
        AdViewHelper.adaptToState(this, admobView)
    }
    //endregion
}
