/*
 * Shows one object's detail page, built either from a serialized preview in the arguments or from
 * OoiDetailedViewModel by id, type and share token. Every load goes through updateOoi, which
 * stores the object and then binds the header children, the image pager, the toolbar menu and the
 * action rows. Ratings, community photos and list items are added only when the page is not a
 * preview. Menu items, rows, dialog answers and header callbacks all end in
 * VerboseAction.performAction with this fragment and the stored object. Content modules are
 * stacked as child fragments with a back stack entry, so Back pops them before the page.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.GPXDialogFragment
import com.zendelix.showcase.content.VerboseContentBinder
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.CommunityImagesPreviewFragment
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.content.verbose.RatingsPreviewFragment
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.content.verbose.VerboseContent
import com.zendelix.showcase.content.verbose.modules.OoiContentModuleFragment
import com.zendelix.showcase.content.verbose.modules.OoiGettingThereModuleFragment
import com.zendelix.showcase.content.verbose.views.VerboseListenerAware
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.VerboseMenuUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.OoiDetailedViewModel
import java.io.File

/**
 * The page of one object: its images, labels, title, logo, description and elevation profile
 * (the header views), its ratings and community photos, and a row for every content action the
 * object offers. Toolbar items, header views and rows run their [VerboseAction]; content modules
 * open above the page.
 */
class DetailPageFragment : ModuleFragment(), VerboseActionListener, OoiContentModuleFragment.Listener,
    AlertDialogFragment.Listener, VerboseContent.VerboseCallback, GPXDialogFragment.Listener, SnippetListFragment.ItemInfoListener {

    /**
     * In PREVIEW, newInstance stores the whole object as JSON instead of its id. In DEFAULT it
     * stores only the id, and the page loads the object.
     */
    enum class Mode { DEFAULT, PREVIEW }

    private lateinit var viewModel: OoiDetailedViewModel
    /**
     * Set in onCreateView. While it is null, updateOoi only stores the object and binds nothing.
     */
    private var holder: LayoutHolder? = null
    /**
     * Kept so showMenu can rebuild the menu on each updateOoi. showMenu does nothing while it is
     * null.
     */
    private var toolbar: Toolbar? = null

    /** The object shown, once loaded. */
    var ooi: OoiDetailed? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so a load in progress or finished is kept across configuration
        // changes.
        viewModel = ViewModelProvider(this).get(OoiDetailedViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_detail_page, inflater, container)
        this.holder = holder
        // Stored for showMenu, which fills this toolbar's menu once an object is known.
        toolbar = holder.findView<Toolbar>(R.id.toolbar).also { setupToolbar(it) }
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // holder is assigned in onCreateView, which runs before onViewCreated, so the non-null
        // assertion holds here.
        val loading = holder!!.findView<LoadingStateView>(R.id.loading_state)
        val preview = args.getString(ARG_PREVIEW)
        // A preview object is decoded from JSON and shown at once. No view model load, loading
        // state or reload button is set up for it.
        if (preview != null) {
            updateOoi(ObjectMappers.getSharedMapper().readValue(preview, OoiDetailed::class.java))
            return
        }
        // With neither a preview nor an id, the page stays empty.
        val id = args.getString(ARG_ID) ?: return
        loading.state = LoadingStateView.LoadingState.BUSY
        loading.setOnReloadClickListener { viewModel.tryReload() }
        // The type is read with as?, so a missing type or one of another class reaches the view
        // model as null, as does a missing share token.
        viewModel.loadDetailed(id, args.getSerializable(ARG_TYPE) as? OoiType, args.getString(ARG_SHARE_TOKEN))
            .observe(viewLifecycleOwner) { detailed ->
                loading.state = if (detailed != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS
                // A null result only switches to the error state with its reload button. Any
                // object shown earlier stays bound.
                detailed?.let { updateOoi(it) }
            }
    }

    /**
     * Shows the object: binds the header views, the toolbar menu, the previews and the action rows.
     */
    fun updateOoi(detailed: OoiDetailed) {
        // Stored before the holder check, so onAction and the dialog callbacks can act on the
        // object even when no view is bound.
        ooi = detailed
        val holder = holder ?: return
        val context = requireContext()
        setTitle(detailed.title)
        val content = holder.findView<ViewGroup>(R.id.detail_page_content)
        val glide = OAGlide.with(this)
        val formatter = Formatter.create(context)
        // Each direct child of the content container can be listener-aware, a binder, both or
        // neither, and is handled by interface alone. A header view added to the layout therefore
        // needs no code here.
        for (i in 0 until content.childCount) {
            val child = content.getChildAt(i)
            (child as? VerboseListenerAware)?.setListener(this)
            (child as? VerboseContentBinder)?.bind(oa, glide, formatter, detailed)
        }
        holder.findView<ViewPagerPrimaryImageView>(R.id.detail_page_primary_image).apply {
            val images = OoiDetailedUtils.getImages(detailed)
            // The selected image is the primary image, else the first of getImages, else null when
            // there are no images. The last-modified timestamp is passed along with the object id.
            loadPreview(glide, null, detailed.meta?.timestamp?.lastModifiedAt, detailed.id, detailed.primaryImage?.id ?: images.firstOrNull()?.id, images)
            // The index is the image's position in detailed.images, not in the list passed above.
            // A null images list gives 0, and an image not found there gives indexOf's -1.
            itemClickListener = { image -> AppNavigationUtils.handleImageClick(this@DetailPageFragment, detailed, detailed.images?.indexOf(image) ?: 0) }
        }
        // The menu is rebuilt on every bind, so it follows changes to the object's state.
        showMenu(detailed)
        if (requireArguments().getString(ARG_PREVIEW) == null) {
            showPreviews(detailed)
            showItems(detailed)
        }
        // This still runs in preview so that it clears rows left by an earlier bind.
        showActions(detailed, holder.findView(R.id.detail_page_actions))
    }

    private fun showMenu(detailed: OoiDetailed) {
        val toolbar = toolbar ?: return
        // Cleared first so repeated binds don't stack inflated items. In preview the toolbar keeps
        // an empty menu.
        toolbar.menu.clear()
        if (requireArguments().getString(ARG_PREVIEW) != null) return
        toolbar.inflateMenu(VerboseMenuUtils.getVerboseMenuResForOoiDetailed(requireContext(), detailed))
        for (i in 0 until toolbar.menu.size()) {
            val item = toolbar.menu.getItem(i)
            // Only items mapped to a VerboseAction are prepared. Any other items from the menu
            // resource stay as inflated.
            if (VerboseAction.fromMenuId(item.itemId) != null) {
                VerboseMenuUtils.prepareMenuItem(requireContext(), item, detailed)
            }
        }
        // The listener captures this detailed. The next updateOoi replaces it with a listener that
        // captures the new object.
        toolbar.setOnMenuItemClickListener { item ->
            val action = VerboseAction.fromMenuId(item.itemId) ?: return@setOnMenuItemClickListener false
            action.performAction(this, detailed, null)
            true
        }
    }

    /** A list's items, as the list holds them now. */
    private fun showItems(detailed: OoiDetailed) {
        // Only a Basket has items. The embedded list is fed with their ids in the basket's order.
        if (detailed !is Basket) return
        // replace, not add, so each bind swaps in a fresh list for the current items.
        // Swipe-to-refresh and nested scrolling are off on the embedded list.
        childFragmentManager.beginTransaction().replace(R.id.detail_page_items, SnippetListFragment.newInstance()
            .setOrientation(LinearLayout.VERTICAL).setSwipeToRefresh(false).setNestedScrollingEnabled(false)
            .setDataSourceFromList(detailed.items.map { it.id }).build()).commit()
    }

    /**
     * Taps on items in the embedded list navigate from the list fragment rather than from this
     * page.
     */
    override fun onItemInfo(fragment: SnippetListFragment, snippet: OoiSnippet) = AppNavigationUtils.handleOoiSnippetClick(fragment, snippet)

    /** The ratings and the community photos, for published content that has them. */
    private fun showPreviews(detailed: OoiDetailed) {
        // An existing ratings fragment marks the previews as already added. If there were no
        // ratings, none was added and this check lets later binds through, so the community photos
        // have their own check below. OPEN_REVIEWS availability gates both previews.
        if (childFragmentManager.findFragmentById(R.id.detail_page_ratings) != null || !VerboseAction.OPEN_REVIEWS.isAvailable(requireContext(), detailed)) {
            return
        }
        val transaction = childFragmentManager.beginTransaction()
        // A rating count of 0, or no community info, adds no ratings preview.
        detailed.communityInfo?.takeIf { it.ratingCount > 0 }?.let { info ->
            val details = detailed.get("ratingDetails")?.let { ObjectMappers.getSharedMapper().convertValue(it, RatingDetails::class.java) }
                ?: RatingDetails.builder().build()
            // ratingDetails is read from the object's raw field and converted with the shared
            // mapper. When it is absent, an empty RatingDetails is passed.
            transaction.add(R.id.detail_page_ratings, RatingsPreviewFragment.newInstance(detailed.id, detailed.title, detailed.type, info.rating, info.ratingCount, details))
        }
        // Only the types in COMMUNITY_IMAGE_TYPES get the photos preview, and only once per child
        // fragment manager.
        if (detailed.type in COMMUNITY_IMAGE_TYPES && childFragmentManager.findFragmentById(R.id.detail_page_community_images) == null) {
            transaction.add(R.id.detail_page_community_images, CommunityImagesPreviewFragment.newInstance(detailed.id, detailed.title, detailed.type))
        }
        // One commit covers both adds, even when the transaction is empty.
        transaction.commit()
    }

    private fun showActions(detailed: OoiDetailed, rows: LinearLayout) {
        // Rows are rebuilt from scratch on each call. In preview they are left empty.
        rows.removeAllViews()
        if (requireArguments().getString(ARG_PREVIEW) != null) return
        // Rows follow CONTENT_ACTIONS order. Each row goes through onAction, so it acts on the
        // object stored at tap time, not the one it was built for.
        for ((action, label) in CONTENT_ACTIONS) {
            if (!action.isAvailable(requireContext(), detailed)) continue
            rows.addView(SelectionButton(requireContext()).apply {
                text = getString(label)
                // Only content-action rows set the gray divider. The weather row keeps the
                // button's default.
                dividerColor = ContextCompat.getDrawable(context, R.color.oa_gray_divider)
                setOnClickListener { onAction(action) }
            })
        }
        // Weather needs both a point and a type in WEATHER_TYPES. For example, a TOUR without a
        // point gets no weather row. When present, the weather row is always last.
        if (detailed.point != null && detailed.type in WEATHER_TYPES) {
            rows.addView(SelectionButton(requireContext()).apply {
                text = getString(R.string.weather_10dayPreview)
                // Weather opens through the fragment navigator, not showModule, so it is not
                // placed in this page's sub-module container.
                setOnClickListener { fragmentNavigator.navigateTo(WeatherModuleFragment.newInstance(detailed.id, detailed.type), null) }
            })
        }
    }

    override fun onAction(action: VerboseAction) {
        // Does nothing before an object is stored.
        ooi?.let { action.performAction(this, it, null) }
    }

    /**
     * Header views request actions through VerboseCallback and take the same path as rows.
     */
    override fun requestVerboseAction(action: VerboseAction) = onAction(action)

    /** Opens a content module above the page; Back closes it. */
    fun showModule(module: ModuleFragment) {
        // Skipped after state is saved, where a commit would throw, and while the fragment is
        // detached.
        if (isStateSaved || !isAdded) return
        // The module is added on top of the page rather than replacing it, so the page's views
        // stay underneath. Its back stack entry lets Back remove just this module.
        childFragmentManager.beginTransaction()
            .add(R.id.detail_page_sub_module_container, module)
            .addToBackStack(null)
            .commit()
    }

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        // Dialog answers that arrive before an object is stored are dropped.
        val detailed = ooi ?: return
        val positive = which == android.content.DialogInterface.BUTTON_POSITIVE
        // Dialogs are told apart by tag. The convert and download confirmations use the request
        // action's enum name as their tag.
        when (dialog.tag) {
            VerboseAction.TAG_GETTING_THERE_DIALOG -> {
                // Gets the raw which value for every answer, not just a positive one. The dialog
                // is removed by tag afterwards.
                OoiGettingThereModuleFragment.handleGettingThereDialogSelection(this, detailed, which)
                removeDialog(VerboseAction.TAG_GETTING_THERE_DIALOG)
            }
            // A positive answer runs the matching convert action. Any other button does nothing.
            VerboseAction.REQUEST_CONVERT_PLAN_TO_ROUTE.name -> if (positive) VerboseAction.CONVERT_PLAN_TO_ROUTE.performAction(this, detailed, null)
            VerboseAction.REQUEST_CONVERT_TRACK_TO_ROUTE.name -> if (positive) VerboseAction.CONVERT_TRACK_TO_ROUTE.performAction(this, detailed, null)
            VerboseAction.REQUEST_DOWNLOAD.name -> if (positive) {
                val action = when {
                    // A remove_download tag turns the confirmation into a removal. Otherwise the
                    // dialog's check box picks full downloads; for example, unchecked with no tag
                    // gives DOWNLOAD_WITHOUT_IMAGES.
                    dialog.tags?.contains("remove_download") == true -> VerboseAction.REMOVE_DOWNLOAD
                    dialog.isChecked -> VerboseAction.DOWNLOAD
                    else -> VerboseAction.DOWNLOAD_WITHOUT_IMAGES
                }
                action.performAction(this, detailed, null)
            }
        }
    }

    /** The exported GPX file is handed to the app the user picks. */
    override fun onExportResult(fragment: GPXDialogFragment, file: File?) {
        // A null file ends here with nothing sent. The content URI is built with this fixed
        // FileProvider authority.
        val uri = FileProvider.getUriForFile(requireContext(), "com.zendelix.mountnpass.files", file ?: return)
        // The read grant lets the chosen app open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, file.name))
    }

    override fun onBasketAdded(verboseContent: VerboseContent, basketSnippet: BasketSnippet, contentActionsRemoved: Set<String>) {
        // No snackbar once the fragment's view is gone.
        val view = view ?: return
        // The hint's value placeholder is filled with the list's title.
        Snackbar.make(view, PlaceholderFormatter.from(requireContext(), R.string.hint_added_to).valueParam(basketSnippet.title).format(), Snackbar.LENGTH_LONG).show()
    }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TYPE = "ooi_type"
        private const val ARG_SHARE_TOKEN = "ooi_share_token"
        /**
         * Present only on pages made in PREVIEW mode. updateOoi, showMenu and showActions check it
         * to tell a preview from a loaded page.
         */
        private const val ARG_PREVIEW = "ooi_preview"

        /**
         * Types that get the community photos preview under the ratings.
         */
        private val COMMUNITY_IMAGE_TYPES = setOf(OoiType.TOUR, OoiType.POI, OoiType.HUT, OoiType.LODGING, OoiType.SKIRESORT, OoiType.GASTRONOMY)
        /**
         * Types that get the weather row, provided the object also has a point.
         */
        private val WEATHER_TYPES = setOf(OoiType.TOUR, OoiType.TRACK, OoiType.POI, OoiType.HUT, OoiType.LODGING, OoiType.SKIRESORT, OoiType.REGION)

        /** The content actions shown as rows, in order, with their labels. */
        private val CONTENT_ACTIONS: List<Pair<VerboseAction, Int>> = listOf(
            VerboseAction.OPEN_DETAILS to R.string.details,
            VerboseAction.OPEN_GETTING_THERE_MODULE to R.string.gettingThere,
            VerboseAction.OPEN_ROADBOOK to R.string.roadbook,
            VerboseAction.EXTENDED_ELEVATION_PROFILE to R.string.elevation_profile,
            VerboseAction.OPEN_CURRENT_RISKS to R.string.currentRisks,
            VerboseAction.OPEN_CURRENT_WEATHER to R.string.current_weather,
            VerboseAction.OPEN_CURRENT_INFORMATION to R.string.current_information,
            VerboseAction.OPEN_SKI_RESORT_CURRENT_INFORMATION to R.string.current_information,
            VerboseAction.OPEN_SKIPASSES to R.string.skipasses,
            VerboseAction.OPEN_ALL_DATES to R.string.all_dates,
            VerboseAction.OPEN_CONTACT to R.string.contact,
            VerboseAction.OPEN_SIGNPOST_DETAILS to R.string.signpost,
            VerboseAction.OPEN_LITERATURE to R.string.literature,
            VerboseAction.OPEN_STATISTICS to R.string.statistics,
            VerboseAction.OPEN_GALLERY to R.string.gallery,
            VerboseAction.OPEN_REVIEWS to R.string.contribution_reviews,
            VerboseAction.OPEN_QUESTIONS to R.string.contribution_questions,
            VerboseAction.OPEN_TASKS to R.string.tasks_and_inspections,
            VerboseAction.OPEN_CONDITIONS to R.string.currentConditions,
            VerboseAction.OPEN_STAGES to R.string.stages,
            VerboseAction.OPEN_PART_OF_STAGES to R.string.stagesTour,
            VerboseAction.OPEN_TOUR_RECOMMENDATIONS to R.string.poi_tourRecommendations,
            VerboseAction.OPEN_ACCESS_TOURS to R.string.access_tours_section_title,
            VerboseAction.OPEN_TRANSIT_TOURS to R.string.transitionsToFurtherHuts,
            VerboseAction.OPEN_REST_STOPS to R.string.reststops,
            VerboseAction.OPEN_SKI_RESORT_REST_STOPS to R.string.skiresort_reststops,
            VerboseAction.OPEN_SKI_LODGINGS to R.string.lodgings,
            VerboseAction.OPEN_OOIS to R.string.related_content,
            VerboseAction.OPEN_ACCESSIBILITY_REPORT to R.string.accessibility,
            VerboseAction.OPEN_FACILITY_DOCUMENTS to R.string.document,
            VerboseAction.OPEN_ORGANIZATION_TOURS to R.string.tours,
            VerboseAction.OPEN_ORGANIZATION_LISTS to R.string.lists,
            VerboseAction.OPEN_ORGANIZATION_CONDITIONS to R.string.currentConditions,
            VerboseAction.OPEN_AUTHORS to R.string.authors,
            VerboseAction.OPEN_LODGINGS to R.string.lodgings,
            VerboseAction.OPEN_HUTS to R.string.huts,
            VerboseAction.OPEN_POIS to R.string.sights,
            VerboseAction.OPEN_BOOKING to R.string.booking,
            VerboseAction.OPEN_WEBSITE to R.string.website,
            VerboseAction.OPEN_SHOP_URL to R.string.shop,
            VerboseAction.OPEN_AUTHOR to R.string.author,
            VerboseAction.OPEN_SOURCE to R.string.source,
            VerboseAction.TOGGLE_ON_MY_MAP to R.string.basket_myMapTitle,
            VerboseAction.NEW_TASK to R.string.new_task,
            VerboseAction.NEW_INSPECTION to R.string.new_inspection,
        )

        /**
         * The type may be null; the view model then receives a null type.
         */
        @JvmStatic
        fun newInstance(id: String, type: OoiType?) = DetailPageFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putSerializable(ARG_TYPE, type)
            }
        }

        @JvmStatic
        fun newInstance(snippet: OoiSnippet) = newInstance(snippet.id, snippet.type).apply {
            // Adds the snippet's title under module_title to the bundle built by the id and type
            // overload.
            requireArguments().putString("module_title", snippet.title)
        }

        /** The page of the organization a content comes from. */
        @JvmStatic
        fun newInstance(source: Source) = newInstance(source.id, OoiType.ORGANIZATION)

        /** A page of an object that is not stored yet (such as one being edited), without actions. */
        @JvmStatic
        fun newInstance(ooi: OoiDetailed, mode: Mode) = DetailPageFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", ooi.title)
                putSerializable(ARG_TYPE, ooi.type)
                // Only PREVIEW writes the object as JSON. DEFAULT passes the id, so the page loads
                // the object by id and type.
                if (mode == Mode.PREVIEW) putString(ARG_PREVIEW, ObjectMappers.getSharedMapper().writeValueAsString(ooi)) else putString(ARG_ID, ooi.id)
            }
        }
    }
}
