/*
 * Turns taps and menu actions into navigation. handleOoiSnippetClick dispatches on the snippet
 * type to special screens, actions or toasts, and any snippet that no branch consumes ends on a
 * generic detail page. Image, comment, category and search clicks build the matching module
 * fragment and push it through the host's fragmentNavigator. Leaf categories feed into
 * handleSearchTypeClick, which waits for the map controller before calling
 * createSearchModuleFragment. handleMenuItemClick maps menu ids to editors or deleted-content
 * lists and reports whether it consumed the item. The login, knowledge-page and pro-landing
 * helpers open dialogs on a BaseFragment or BaseDialogFragment host and do nothing when that host
 * is null.
 */
package com.zendelix.showcase.framework.navigation

import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.util.Pair
import androidx.lifecycle.Observer
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.mountnpass.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.framework.utils.StringUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.ShareDialogFragment
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.community.ProLandingSliderDialogFragment
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.content.EmptyStateBuilder
import com.zendelix.showcase.content.gallery.ImageAtIndexFactory
import com.zendelix.showcase.content.gallery.ImageGalleryFactory
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryDataSource
import com.zendelix.showcase.content.verbose.CommentsFragmentFactory
import com.zendelix.showcase.content.verbose.KnowledgeDialogFactory
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.viewmodel.SharedUserViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.formatAddress
import com.zendelix.showcase.framework.extensions.formatCoordinates
import com.zendelix.showcase.framework.extensions.hasNoCoordinates
import com.zendelix.showcase.framework.extensions.isAvalancheAvailable
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.modules.AuthorFragmentFactory
import com.zendelix.showcase.modules.CategoryModuleFactory
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.EditBasketModuleFragment
import com.zendelix.showcase.modules.EditCommentModuleFragment
import com.zendelix.showcase.modules.EditConditionModuleFragment
import com.zendelix.showcase.modules.EditFacilityModuleFragment
import com.zendelix.showcase.modules.EditGastronomyModuleFragment
import com.zendelix.showcase.modules.EditPoiModuleFragment
import com.zendelix.showcase.modules.EditTaskModuleFragment
import com.zendelix.showcase.modules.EditTrackModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment.NavigationItem
import com.zendelix.showcase.offline.OfflineMapFactory
import com.zendelix.showcase.modules.OoiModules
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.trackrecorder.TrackingSettings

/**
 * Routes clicks and menu actions to module navigation or dialogs. The host fragment's
 * fragmentNavigator decides how each new module is shown.
 */
object AppNavigationUtils {

    /**
     * Overload for list rows. The list fragment supplies the shared-element views it holds for
     * this snippet's id, and they are passed on to navigateTo together with the snippet.
     */
    @JvmStatic
    fun handleOoiSnippetClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        handleOoiSnippetClick(fragment, snippet, fragment.getSharedElements(snippet.id))
    }

    /**
     * Dispatches on snippet.type. Branches that fully handle the click return early. A branch that
     * finds the snippet unusable falls out of the when and reaches the DetailPageFragment call at
     * the end: an unmatched basket id, the wrong subclass, or a track without coordinates.
     * Example: a TRACK snippet without coordinates opens the detail page instead of the track
     * editor.
     */
    @JvmStatic
    fun handleOoiSnippetClick(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        sharedElements: List<Pair<View, String>>?
    ) {
        when (snippet.type) {
            OoiType.BASKET -> {
                // asBasketId yields a BasketId constant or null. Only DEFAULT and MY_MAP get a
                // dedicated list screen here.
                val basketId = BasketId.asBasketId(snippet.id)
                // unknown baskets fall through to the detail page below
                when {
                    basketId == null -> {
                    }
                    // The === comparison matches only the DEFAULT instance itself. Its list uses
                    // the clipboard empty-state resources, and the empty view's button fires the
                    // discover_page action.
                    basketId === BasketId.DEFAULT -> {
                        val emptyViewConfiguration =
                            EmptyStateBuilder.builder().icon(R.drawable.clipboard_empty)
                                .title(contextFragment.getString(R.string.clipboard_no_content))
                                .message(contextFragment.getString(R.string.clipboard_no_content_hint))
                                .buttonText(contextFragment.getString(R.string.discover))
                                .buttonAction("discover_page").build()

                        // The list loads its items from the snippet id string, and each row offers
                        // the delete action menu.
                        val snippetListFragment = SnippetListFragment.newInstance()
                            .setEmptyViewConfiguration(emptyViewConfiguration)
                            .setActionMenus(R.menu.delete_menu)
                            .setDataSourceFromString(snippet.id)

                        contextFragment.fragmentNavigator.navigateTo(
                            MapListModuleFragment.newInstance(
                                snippet.title,
                                snippetListFragment
                            ), sharedElements
                        )
                        // Returning here skips the generic detail page at the end of the method.
                        return
                    }
                    basketId === BasketId.MY_MAP -> {
                        // My-map content comes from a repository query wrapped in a
                        // RepositoryQueryDataSource, not from the basket id string as in the
                        // DEFAULT branch.
                        val repositoryQuery =
                            MyMapRepositoryQuery.builder().build()
                        val emptyViewConfiguration =
                            EmptyStateBuilder.builder().icon(R.drawable.planned_empty)
                                .title(contextFragment.getString(R.string.empty_list))
                                .buttonText(contextFragment.getString(R.string.discover))
                                .buttonAction("discover_page").build()

                        val myMapSnippetListFragment = SnippetListFragment.newInstance()
                            .setDataSource(RepositoryQueryDataSource(repositoryQuery))
                            .setEmptyViewConfiguration(emptyViewConfiguration)
                            .setActionMenus(R.menu.delete_menu)
                        contextFragment.fragmentNavigator.navigateTo(
                            MapListModuleFragment.newInstance(
                                snippet.title,
                                myMapSnippetListFragment
                            ), sharedElements
                        )
                        return
                    }
                    else -> {
                    }
                }
            }
            OoiType.IMAGE -> {
                val imageContainer = snippet as? ImageSnippet
                // When the image carries a video id, an activity is started from an intent built
                // from that id, and the gallery is never opened.
                val youtubeId = imageContainer?.videoInfo?.youtubeId
                if (youtubeId != null) {
                    contextFragment.startActivity(IntentFactory.createIntent(youtubeId))
                    return
                }
                if (imageContainer != null) {
                    // Only an SnippetListFragment exposes its loaded snippets. Any other host
                    // gives an empty list and therefore a single-image view.
                    val snippets = (contextFragment as? SnippetListFragment)?.getSnippets() ?: emptyList()
                    val imageSnippets = snippets.filterIsInstance<ImageSnippet>()
                    // The indexed viewer is used only when every snippet in the host list is an
                    // image and the list contains the tapped one. Example: for [A, B, C], all
                    // images, tapping B gives index 1. A mixed list such as [image A, track T]
                    // fails the size check and shows only the tapped image.
                    if (imageSnippets.isNotEmpty() && imageSnippets.size == snippets.size && imageSnippets.contains(imageContainer)) {
                        val indexOf = imageSnippets.indexOf(imageContainer)
                        contextFragment.fragmentNavigator.navigateTo(ImageAtIndexFactory.create(imageSnippets, indexOf), sharedElements)
                    } else {
                        // Falls back to a one-element list, so the viewer shows just the tapped
                        // image.
                        contextFragment.fragmentNavigator.navigateTo(ImageAtIndexFactory.create(listOf(imageContainer)), sharedElements)
                    }
                    return
                }
            }
            OoiType.TRACK -> {
                val trackContainer = snippet as? TrackSnippet
                // A track without coordinates, or a snippet that is not a TrackSnippet, falls
                // through to the detail page.
                if (trackContainer != null && trackContainer.hasNoCoordinates().not()) {
                    val id = trackContainer.id
                    val trackingSettings: TrackingSettings = TrackingSettings(contextFragment.requireContext())
                    // When the tapped id equals the id TrackingSettings reports as recording, the
                    // existing module tagged track_recorder is shown instead of an editor. Every
                    // other track opens EditTrackModuleFragment with the EDIT_TRACK origin and no
                    // shared elements.
                    if (id != trackingSettings.recordingTrackId()) {
                        contextFragment.fragmentNavigator.navigateTo(
                            EditTrackModuleFragment.newInstance(trackContainer.id, EditTrackModuleFragment.Origin.EDIT_TRACK), null
                        )
                    } else {
                        contextFragment.fragmentNavigator.navigateToTag("track_recorder")
                    }
                    return
                }
            }
            OoiType.OTHER -> {
                // data is non-null only for an offline-map payload. type, read from the same
                // payload, selects which of the handlers below runs.
                val snippetData = (snippet as? OtherSnippet)?.getData()
                val data = if (snippetData is OfflineMapSnippetData) snippetData  else null

                // OfflineMapSnippetData
                val type = snippetData?.getType()
                // Both the declared type and the payload class must match. The cast back to
                // OtherSnippet cannot fail here, because data is only non-null when the snippet
                // was an OtherSnippet.
                if (type == OtherSnippetData.Type.OFFLINE_MAP && data != null) {
                    contextFragment.fragmentNavigator.navigateTo(
                        OfflineMapFactory.create(snippet as OtherSnippet?), null)
                }

                // LocationSnippetData
                // Each of the three checks compares against a different type constant, so a
                // snippet matches at most one of them.
                if (type == OtherSnippetData.Type.LOCATION) {
                    // The payload is read again and cast. A class that does not match the LOCATION
                    // type skips the copy without any message.
                    val locationSnippetData = (snippet as OtherSnippet).getData() as? LocationSnippetData
                    if (locationSnippetData != null) {
                        // Nothing is copied without an attached context. The clipboard text is the
                        // multi-line address with its country followed by a newline, then the
                        // formatted coordinates, and either part is empty when missing. Example:
                        // with only an address the text is the address plus a trailing newline;
                        // with only coordinates it is just the coordinates.
                        contextFragment.context?.let { context ->
                            val addressString =
                                locationSnippetData.address
                                    ?.formatAddress(multiline = true, includeCountry = true)
                                    ?.let { formattedAddress -> formattedAddress + "\n" } ?: ""
                            val coordinatesString =
                                locationSnippetData.coordinateItems?.let { coordinateItems ->
                                    coordinateItems.formatCoordinates(context)
                                } ?: ""
                            StringUtils.copyToClipboardAndShowToast(context, addressString + coordinatesString)
                        }
                    }
                }

                // BuddyBeaconSnippetData
                if (type == OtherSnippetData.Type.BUDDY_BEACON) {
                    // As with LOCATION, a payload whose class does not match the BUDDY_BEACON type
                    // is ignored.
                    val beaconSnippetData = (snippet as OtherSnippet).getData() as? BuddyBeaconSnippetData
                    if (beaconSnippetData != null) {
                        val settings = BuddyBeaconSettings(contextFragment.requireContext())
                        // Paused beacons do nothing. For any other beacon the current module's map
                        // controller is requested through a callback. If the current module is not
                        // a ModuleFragment or has no mapControl, the safe calls end the chain and
                        // nothing happens.
                        if (!settings.isPaused(beaconSnippetData.buddyBeacon.id)) {
                            ((contextFragment.fragmentNavigator.currentModule as? ModuleFragment)?.mapControl)?.
                            fetchMapBox(object : ResultListener<MapBoxFragment.MapBoxController> {
                                // Runs once the controller is delivered, and a null controller
                                // aborts. The back stack is cleared first, then the buddy-beacon
                                // overlay is turned on, then an activity built from this snippet
                                // is started.
                                override fun onResult(mapInteraction: MapBoxFragment.MapBoxController?) { mapInteraction ?: return
                                    contextFragment.fragmentNavigator.clearBackStack()
                                    mapInteraction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)
                                    contextFragment.startActivity(
                                        IntentFactory.createIntent(
                                            contextFragment.requireContext(), snippet))
                                }
                            })
                        }
                    }
                }
                // OTHER snippets never reach the detail page, even when none of the handlers above
                // matched.
                return
            }
            OoiType.COMMENT -> {
                (snippet as? CommentSnippet)?.let {
                    // A CommentSnippet opens its detail page here with shared elements. A COMMENT
                    // of another class falls through to the generic call at the end.
                    contextFragment.fragmentNavigator.navigateTo(
                        DetailPageFragment.newInstance(it), sharedElements)
                    return
                }
            }
            OoiType.AVALANCHE_REPORT -> {
                val avalancheReportContainer = snippet as? AvalancheReportSnippet
                val hasAvalancheReport =
                    avalancheReportContainer?.isAvalancheAvailable()
                // hasAvalancheReport is a nullable Boolean, so comparing with true also treats
                // null as false. An available report opens the OOI module for this single id.
                if (avalancheReportContainer != null && hasAvalancheReport == true) {
                    contextFragment.fragmentNavigator.navigateTo(
                        OoiModules.createFragment(listOf(avalancheReportContainer.id)), null
                    )
                } else {
                    // Without a report, a short toast is shown at the bottom centre, raised by 150
                    // dp, converted to pixels for this context.
                    val toast = Toast.makeText(contextFragment.context, R.string.no_avalanche_report_for_current_region,
                        Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dpToPx(contextFragment.requireContext(), 150f))
                    toast.show()
                }
                return
            }
            OoiType.USER -> {
                // Users open the author module, built from the snippet id and the primary image
                // id, which is null when the snippet has no primary image.
                val authorFragment = AuthorFragmentFactory.create(contextFragment.context, snippet.id, snippet.primaryImage?.id)
                contextFragment.fragmentNavigator.navigateTo(authorFragment, sharedElements)
                return
            }
            else -> {
            }
        }
        // Generic fallback for every snippet that no branch above consumed.
        contextFragment.fragmentNavigator.navigateTo(DetailPageFragment.newInstance(snippet), sharedElements)
    }

    /**
     * Reopens a gallery's content as a full list. The gallery's arguments are parsed into a
     * SnippetListBuilder, and its data source, click flags and action menus are copied into a
     * fresh SnippetListFragment. That list is placed inside a MapListModuleFragment titled by the
     * header_title argument. Without arguments or a data source, nothing happens.
     */
    @JvmStatic
    fun handleSeeAllClick(contextFragment: BaseFragment, fragment: SnippetGalleryFragment) {
        val args = fragment.arguments ?: return
        val builder: SnippetListFragment.SnippetListBuilder = SnippetListFragment.newInstance(args)
        val headerTitle = args.getString("header_title")
        val dataSource = builder.getDataSource()
        if (dataSource != null) {
            // The data source is prepared here, before it is handed to the new list fragment.
            dataSource.prepare()

            // A missing action-menu array becomes an empty IntArray, so the spread passes no menus
            // instead of failing on null.
            contextFragment.fragmentNavigator.navigateTo(
                MapListModuleFragment.newInstance(
                    headerTitle,
                    SnippetListFragment.newInstance()
                        .setDataSource(dataSource)
                        .setItemsClickableAndLongClickable(builder.isItemsClickable(), builder.isItemsLongClickable())
                        .setActionMenus(
                            *(builder.getActionMenus() ?: IntArray(0)))
                ), null)
        }
    }

    /**
     * Authors without an id are ignored. The optional reference tag goes to the author factory,
     * and the shared elements go to navigateTo.
     */
    @JvmStatic
    fun handleAuthorClick(contextFragment: BaseFragment, author: Author, sharedElementsRefTag: String? = null, sharedElements: List<Pair<View, String>>? = null) {
        if (author.id == null) return
        contextFragment.fragmentNavigator.navigateTo(AuthorFragmentFactory.create(author, sharedElementsRefTag), sharedElements)
    }

    /**
     * Chooses between ImageGalleryFactory and ImageAtIndexFactory. With more than three images and
     * a tap on the third image or later, the gallery opens; otherwise the indexed viewer opens at
     * the tapped position. Examples: 5 images at index 2 gives the gallery; 5 images at index 1,
     * or 3 images at index 2, gives the viewer.
     */
    @JvmStatic
    fun handleImageClick(contextFragment: BaseFragment, item: OoiDetailed, index: Int, sharedElements: List<Pair<View, String>>? = null) {
        if (index < 0 || index >= item.images.size) {
            Logger.warn(AppNavigationUtils::class.java.name, "Received invalid image index")
        }
        val fragment: ModuleFragment
        if (item.images.size > 3 && index >= 2) {
            fragment = ImageGalleryFactory.create(item.images)
            contextFragment.fragmentNavigator.navigateTo(fragment, sharedElements)
        } else {
            fragment = ImageAtIndexFactory.create(item.images, index)
            contextFragment.fragmentNavigator.navigateTo(fragment, sharedElements)
        }
    }

    /**
     * Comments open the comment editor and tasks open the task editor. Both the type tag and the
     * Kotlin class must agree, and any other item is ignored. At most one branch runs, because
     * each tests a different type.
     */
    @JvmStatic
    fun handleEditCommentClick(contextFragment: BaseFragment, item: OoiDetailed) {
        if (item.type == OoiType.COMMENT && item is Comment) {
            contextFragment.fragmentNavigator.navigateTo(EditCommentModuleFragment.newInstance(item), null)
        }
        if (item.type == OoiType.TASK && item is Task) {
            contextFragment.fragmentNavigator.navigateTo(EditTaskModuleFragment.newInstance(item), null)
        }
    }

    /**
     * Starts an answer to a comment. The editor gets no existing comment, the ANSWER type, and the
     * parent's id, type, title and long text. Non-comment items are only logged.
     */
    @JvmStatic
    fun handleAnswerCommentClick(contextFragment: BaseFragment, item: OoiDetailed) {
        if (item.type != OoiType.COMMENT) {
            Logger.warn(AppNavigationUtils::class.java.name, "Answers can only be created for object with type COMMENT")
            return
        }
        // The QUESTION label is carried over only when the parent is a Comment labelled as a
        // question; otherwise the label is null.
        val label = if (item is Comment && item.hasLabel(Label.QUESTION)) Label.QUESTION else null
        contextFragment.fragmentNavigator.navigateTo(
            EditCommentModuleFragment.newInstance(null, EditCommentModuleFragment.Type.ANSWER, item.id, item.type, item.title,
                relatedCommentLabel = label, relatedCommentText = item.texts?.long), null )
    }

    /**
     * Lists the replies to a comment. Non-comment items are logged and ignored.
     */
    @JvmStatic
    fun handleShowAnswersCommentClick(contextFragment: BaseFragment, item: OoiDetailed) {
        if (item.type != OoiType.COMMENT) {
            Logger.warn(AppNavigationUtils::class.java.name, "Answers can only be shown for object with type COMMENT")
            return
        }

        // The title depends on the parent's label: questions show the answers string, everything
        // else shows the comments string.
        val title = if (item is Comment && item.hasLabel(Label.QUESTION)) contextFragment.getString(R.string.answers) else contextFragment.getString(R.string.comments)
        contextFragment.fragmentNavigator.navigateTo(
            CommentsFragmentFactory.create(title, item.id), null)
    }

    @JvmStatic
    fun handleCategoryItemClick(moduleFragment: ModuleFragment, categoryItem: CategoryTree) {
        // Acts only while the fragment is resumed and its state is not yet saved, so no fragment
        // transaction starts after onSaveInstanceState.
        if (moduleFragment.isResumed && !moduleFragment.isStateSaved) {
            val hasSubCategories: Boolean = categoryItem.categories.isNotEmpty()
            // Categories with children drill down into another category module. A leaf category
            // starts a search only if its ooiType maps to a SearchType; otherwise the tap does
            // nothing.
            if (hasSubCategories) {
                moduleFragment.fragmentNavigator.navigateTo(CategoryModuleFactory.create(categoryItem.title, categoryItem), null)
            } else {
                val searchType = categoryItem.ooiType?.let { SearchType.from(it) }
                if (searchType != null) {
                    handleSearchTypeClick(moduleFragment, searchType, categoryItem.id)
                }
            }
        }
    }

    /**
     * Builds a search module for one type and an optional category once the map controller is
     * available. It uses the same resumed and state-saved guard as handleCategoryItemClick, and a
     * null controller aborts.
     */
    @JvmStatic
    fun handleSearchTypeClick(moduleFragment: ModuleFragment,
                              searchType: SearchType,
                              categoryId: String? = null,
                              navigateUp: Boolean = true) {
        if (moduleFragment.isResumed && !moduleFragment.isStateSaved) {
            moduleFragment.requestMapResult(object : ResultListener<MapBoxFragment.MapBoxController> {
                override fun onResult(mapInteraction: MapBoxFragment.MapBoxController?) { mapInteraction ?: return
                    val createSearchModuleFragment = createSearchModuleFragment(
                        mapInteraction,
                        FilterQueryX.builder().type(searchType).category(categoryId).build()
                    )
                    // navigateBack runs before navigateTo, so by default the current module is
                    // popped and the search takes its place instead of stacking on top of it.
                    if (navigateUp) {
                        moduleFragment.navigateBack()
                    }
                    moduleFragment.fragmentNavigator.navigateTo(createSearchModuleFragment, null)
                }
            })
        }
    }

    /**
     * Decides which views the search module offers and whether the filter is limited to the
     * visible map area. Missing or empty navigation items default to MAP and LIST for a searchable
     * filter, or to LIST alone otherwise.
     */
    @JvmStatic
    fun createSearchModuleFragment(
        mapInteraction: MapBoxFragment.MapBoxController?, filter: FilterQueryX,
        navigationViewItems: Array<NavigationItem>? = null
    ) : MapSearchFragment {
        val isSearchableFilter = MapSearchFragment.isSearchableFilter(filter)
        val items =
            if (navigationViewItems == null || navigationViewItems.isEmpty())
                if (isSearchableFilter)
                    arrayOf(NavigationItem.MAP, NavigationItem.LIST)
                else
                    arrayOf(NavigationItem.LIST)
            else
                navigationViewItems
        // Only the first filter type is checked against REGION and GUIDE.
        val type = filter.types?.firstOrNull()
        // The map counts as supported only for a searchable filter whose first type is neither
        // REGION nor GUIDE, and only when MAP is among the chosen items.
        val supportsMap =
            isSearchableFilter
                && type !== SearchType.REGION
                && type !== SearchType.GUIDE
                && items.contains(NavigationItem.MAP)
        // When the map is supported, the filter has no bounding box and a controller exists, the
        // filter is copied with the controller's visible bounds. Example: a searchable type with
        // no items, no box and a controller gives MAP and LIST, bounded to the visible area. A
        // REGION filter, or one that already has a box, is used unchanged.
        val newFilter =
            if (supportsMap && filter.boundingBox == null && mapInteraction != null)
                filter.newBuilder()
                    .boundingBox(mapInteraction.visibleBounds)
                    .build()
            else
                filter

        return MapSearchFragment.newInstanceWithFilters(
            items,
            SnippetListFragment.newInstance().setDataSourceFromFilter(newFilter)
        )
    }

    /**
     * Returns true when the item is handled and false otherwise, so the caller can process it.
     * Facility creation counts as handled only when the dms__enabled boolean resource is true;
     * otherwise it falls through to false.
     */
    @JvmStatic
    fun handleMenuItemClick(contextFragment: BaseFragment, menuItem: MenuItem) : Boolean {
        when (menuItem.itemId) {
            R.id.item_create_poi -> {
                contextFragment.fragmentNavigator.navigateTo(EditPoiModuleFragment.newInstance(), null)
                return true
            }
            R.id.item_create_gastronomy -> {
                contextFragment.fragmentNavigator.navigateTo(EditGastronomyModuleFragment.newInstance(), null)
                return true
            }
            R.id.item_create_condition -> {
                contextFragment.fragmentNavigator.navigateTo(EditConditionModuleFragment.newInstance(), null)
                return true
            }
            R.id.item_create_facility -> {
                if (contextFragment.requireContext().resources.getBoolean(R.bool.dms__enabled)) {
                    contextFragment.fragmentNavigator.navigateTo(EditFacilityModuleFragment.newInstance(), null)
                    return true
                }
            }
            // Deleted routes and deleted plans differ only in the label filter: routes exclude
            // PLAN and plans require it. Both lists show DELETED sync states with LIST only,
            // disable plain clicks but allow long clicks, and offer the recently-deleted action
            // menu.
            R.id.item_recently_deleted_routes -> {
                val routes = MapListModuleFragment.newInstance(
                        contextFragment.getString(R.string.contentState_deleted),
                        true,
                        arrayOf(NavigationItem.LIST),
                        SnippetListFragment.newInstance()
                                .setEmptyViewConfiguration(
                                        EmptyStateBuilder.builder()
                                                .icon(R.drawable.tours_empty)
                                                .title(contextFragment.getString(R.string.nothing_found_title))
                                                .build()
                                )
                                .setActionMenus(R.menu.recently_deleted_items_action_menu)
                                .setItemsClickableAndLongClickable(false, true)
                                .setDataSourceFromRepositoryQuery(
                                        ToursRepositoryQuery.builder()
                                                .notHavingLabel(Label.PLAN)
                                                .syncStates(SyncObject.State.DELETED)
                                                .build()
                                )
                )
                contextFragment.fragmentNavigator.navigateTo(routes, null)
                return true
            }
            // Same screen as deleted routes, but the query uses havingLabel(PLAN).
            R.id.item_recently_deleted_plans -> {
                val plans = MapListModuleFragment.newInstance(
                        contextFragment.getString(R.string.contentState_deleted),
                        true,
                        arrayOf(NavigationItem.LIST),
                        SnippetListFragment.newInstance()
                                .setEmptyViewConfiguration(
                                        EmptyStateBuilder.builder()
                                                .icon(R.drawable.tours_empty)
                                                .title(contextFragment.getString(R.string.nothing_found_title))
                                                .build()
                                )
                                .setActionMenus(R.menu.recently_deleted_items_action_menu)
                                .setItemsClickableAndLongClickable(false, true)
                                .setDataSourceFromRepositoryQuery(
                                        ToursRepositoryQuery.builder()
                                                .havingLabel(Label.PLAN)
                                                .syncStates(SyncObject.State.DELETED)
                                                .build()
                                )
                )
                contextFragment.fragmentNavigator.navigateTo(plans, null)
                return true
            }
            // Both tour planner entries open the same planner module.
            R.id.item_create_plan_tourplanner,
            R.id.item_create_route_tourplanner -> {
                contextFragment.fragmentNavigator.navigateTo(TourPlannerModuleFragment.newInstance(), null)
                return true
            }
            R.id.item_create_route_tracking -> {
                // An existing module tagged track_recorder is reused when navigateToTag returns
                // true. Only otherwise is a new recorder created, and the item always counts as
                // handled.
                if (!contextFragment.fragmentNavigator.navigateToTag("track_recorder")) {
                    val navigationFragment = TrackRecorderFragment.newInstance(contextFragment.requireContext())
                    contextFragment.fragmentNavigator.navigateTo(navigationFragment, null)
                }
                return true
            }
            R.id.item_create_basket -> {
                // The user arrives asynchronously from shared LiveData, observed with the view
                // lifecycle owner. This method returns true before that decision is made.
                val userLiveData = SharedUserViewModel.user(contextFragment)
                userLiveData.observe(contextFragment.safeViewLifecycleOwner, object : Observer<User?> {
                    override fun onChanged(user: User?) {
                        // Each click acts on one user value only.
                        userLiveData.removeObserver(this)
                        // Pro status defaults to false, so a missing user or membership leads to
                        // the create-list knowledge page instead of the basket editor.
                        var isPro = false
                        if (user != null) {
                            val membership = user.membership
                            if (membership != null) {
                                isPro = membership.isProUser
                            }
                        }
                        if (isPro) {
                            contextFragment.fragmentNavigator.navigateTo(EditBasketModuleFragment.newInstance(), null)
                        } else {
                            showKnowledgePage(contextFragment, KnowledgePageFragment.Config(KnowledgePageName.CREATE_LIST))
                        }
                    }
                })
                return true
            }
            else -> {
            }
        }
        return false
    }

    /**
     * Shows the share dialog for the snippet's id and title, tagged with the dialog's class name.
     */
    @JvmStatic
    fun showShareDialog(fragment: BaseFragment, snippet: OoiSnippet) {
        fragment.showDialog(
            ShareDialogFragment.newInstance(snippet.id, snippet.title), ShareDialogFragment::class.java.name)
    }

    @JvmStatic
    @JvmOverloads
    fun showLogin(baseFragment: BaseFragment?, waitForProfileSync: Boolean = true, tag: String? = null) {
        baseFragment?.showDialog(LoginFragment.newInstance(
                waitForProfileSync = waitForProfileSync), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showLoginWithTarget(baseFragment: BaseFragment?, waitForProfileSync: Boolean = true, target: String?, tag: String? = null) {
        baseFragment?.showDialog(LoginFragment.newInstance(
                waitForProfileSync = waitForProfileSync, connectToTarget = target), tag)
    }

    /**
     * Same as the BaseFragment login helper, for a dialog host.
     */
    @JvmStatic
    @JvmOverloads
    fun showLogin(baseDialogFragment: BaseDialogFragment?, waitForProfileSync: Boolean = true, tag: String? = null) {
        baseDialogFragment?.showDialog(LoginFragment.newInstance(
                waitForProfileSync = waitForProfileSync), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showLoginWithTarget(baseDialogFragment: BaseDialogFragment?, waitForProfileSync: Boolean = true, target: String?, tag: String? = null) {
        baseDialogFragment?.showDialog(LoginFragment.newInstance(
                waitForProfileSync = waitForProfileSync, connectToTarget = target), tag)
    }

    /**
     * The single-page helpers wrap the config in a one-element list and delegate to
     * showKnowledgePages, which builds one dialog from all the configs.
     */
    @JvmStatic
    @JvmOverloads
    fun showKnowledgePage(fragment: BaseFragment?, config: KnowledgePageFragment.Config, tag: String? = null) {
        showKnowledgePages(fragment, listOf(config), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePages(fragment: BaseFragment?, knowledgePageConfig: List<KnowledgePageFragment.Config>, tag: String? = null) {
        fragment?.showDialog(KnowledgeDialogFactory.create(knowledgePageConfig), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePage(fragment: BaseDialogFragment?, config: KnowledgePageFragment.Config, tag: String? = null) {
        showKnowledgePages(fragment, listOf(config), tag)
    }

    @JvmStatic
    fun showKnowledgePages(fragment: BaseDialogFragment?, knowledgePageConfig: List<KnowledgePageFragment.Config>, tag: String? = null) {
        fragment?.showDialog(KnowledgeDialogFactory.create(knowledgePageConfig), tag)
    }

    /**
     * showProPlus selects newInstance(1) instead of the no-argument newInstance. A null host shows
     * nothing.
     */
    @JvmStatic
    @JvmOverloads
    fun showProLandingScreen(baseFragment: BaseFragment?, showProPlus: Boolean = false, tag: String? = null) {
        if (baseFragment == null) return
        val dialogFragment = if (showProPlus)
            ProLandingSliderDialogFragment.newInstance(1)
        else
            ProLandingSliderDialogFragment.newInstance()
        baseFragment.showDialog(dialogFragment, tag)
    }

    /**
     * Same as the BaseFragment variant, for a dialog host.
     */
    @JvmStatic
    @JvmOverloads
    fun showProLandingScreen(baseDialogFragment: BaseDialogFragment?, showProPlus: Boolean = false, tag: String? = null) {
        if (baseDialogFragment == null) return
        val dialogFragment = if (showProPlus)
            ProLandingSliderDialogFragment.newInstance(1)
        else
            ProLandingSliderDialogFragment.newInstance()
        baseDialogFragment.showDialog(dialogFragment, tag)
    }

    /**
     * Each constant carries a fixed string key in value. Constant names and keys are independent,
     * so code that needs the key must read value, not name.
     */
    enum class KnowledgePageName(val value: String) {
        SAVE_OFFLINE("help.saveoffline"),
        MY_MAP("help.mymap"),
        CREATE_LIST("help.createlist"),
        HUAWEI_SETTINGS("help.huawei.settings"),
        EXPLORERS_CHOICE("help.badge.explorersChoice"),
        VERIFIED_PARTNER("help.verifiedPartner"),
        NAVIGATION_TUTORIAL_PAGE_1("help.navigation.tutorial1"),
        NAVIGATION_TUTORIAL_PAGE_2("help.navigation.tutorial2"),
        NAVIGATION_TUTORIAL_PAGE_3("help.navigation.tutorial3"),
        FLIGHT_3D("help.3danimation"),
        WIZARD_PAGE1("app.wizard.page1"),
        WIZARD_PAGE2("app.wizard.page2"),
        WIZARD_PAGE3("app.wizard.page3"),
        WIZARD_PAGE4("app.wizard.page4"),
        WIZARD_MAPS("app.wizard.maps"),
        SKYLINE("help.skyline"),
        SKYLINE_OFFLINE("help.skyline.offline"),
        BUDDYBEACON_SEND("help.buddybeacon.send"),
        BUDDYBEACON_VIEW("help.buddybeacon.view"),
        PLANS("help.plansRoutes"),
        WAYPOINT("help.waypoint"),
        WHAT3WORDS("help.w3w"),
        MOUNT_N_PASS_SUNSET_SLIDE_1("help.mountnpass.slide1"),
        MOUNT_N_PASS_SUNSET_SLIDE_2("help.mountnpass.slide2"),
        MOUNT_N_PASS_SUNSET_SLIDE_3("help.mountnpass.slide3")
    }
}
