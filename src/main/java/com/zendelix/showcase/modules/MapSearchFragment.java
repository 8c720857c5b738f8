/*
 * Builds a map screen with a search toolbar, a suggestion panel and a result list, and turns typed
 * queries, suggestion clicks and map-area buttons into FilterQueryX searches that a child
 * SnippetListFragment shows through a FilterDataSource. Most user actions first call
 * requestMapResult to get the MapBoxController, then go through searchFilter or
 * searchFilterWithQuery into showResults, which adds or reloads the list fragment and refreshes
 * the navigation host. Map events, results and suggestion clicks set the flags pendingSearch,
 * pendingAdditionalSearch, initialSearch and locationAvailable and the zoomLevel, and
 * getMapUIConfiguration reads them to decide which overlay buttons appear. A RegionsRequester
 * feeds the travel guide button, with answers arriving through onUpdate and onError. Each helper
 * reads the current filter back from the list fragment's arguments rather than keeping it in a
 * field.
 */
package com.zendelix.showcase.modules;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.geo.GeoCalculator;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.api.search.SearchType;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.ContinuousRequester;
import com.zendelix.sdk.utils.Pair;
import com.zendelix.sdk.utils.RegionsRequester;
import com.zendelix.showcase.AppAnalytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.barrier.UserBarrier;
import com.zendelix.showcase.mapdata.PagerData;
import com.zendelix.showcase.viewmodel.MapViewModel;
import com.zendelix.showcase.billing.PurchaseSettings;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.BackStackChangeListener;
import com.zendelix.showcase.framework.Logger;
import com.zendelix.showcase.framework.ScreenUtils;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.geocoding.GeoFactory;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapItemListener;
import com.zendelix.showcase.map.SpeedDialConfig;
import com.zendelix.showcase.map.geojson.MapFeatureFactory;
import com.zendelix.showcase.offline.OfflineDownloadRequest;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.search.SearchFragment;
import com.zendelix.showcase.search.SuggestFragment;
import com.zendelix.showcase.search.filter.SearchFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * This fragment shows a map with list and a search.
 */
public class MapSearchFragment extends MapListModuleFragment implements ContinuousRequester.Listener<List<? extends GeoRegion>>,
    AlertDialogFragment.Listener,
    SearchFragment.Listener, SuggestFragment.Listener {

  /**
   * Child fragment tags let onCreateView find restored children after recreation; the suggestion
   * tag also names the back-stack entry added when the suggestion panel opens.
   */
  private static final String TAG_SEARCH_FRAGMENT = "search_fragment";
  private static final String TAG_SUGGEST_FRAGMENT = "suggest_fragment";
  private static final String TAG_OOI_LIST_FRAGMENT = "ooi_list_fragment";
  /**
   * Keys passed to the navigation view's isActive and setActiveItem to switch between the map and
   * the list.
   */
  private static final String NAVIGATION_ITEM_MAP = "navigation_item_map";
  private static final String NAVIGATION_ITEM_LIST = "item_list";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String INITIAL_SEARCH_KEY = "initial_search";
  private static final String STATE_VISIBLE_REGION = "state_visible_region";

  /**
   * Passed as padding to the BoundingBox builder around the single point of a suggestion, so the
   * search box has an extent rather than the zero span of one point.
   */
  private static final long BOUNDING_BOX_PADDING = 10_000;
  private static final String PENDING_ADDITIONAL_SEARCH_WITH_SUGGESTION_KEY = "pending_additional_search_with_suggestion";

  /**
   * Holds the search toolbar; it is found by tag after recreation or created in onCreateView, and
   * most search paths call it without a null check.
   */
  @Nullable
  private SearchFragment searchFragment;
  /**
   * Suggestion list shown above the map while typing; it is added hidden and shown through a
   * back-stack entry, so back navigation hides it again.
   */
  @Nullable
  private SuggestFragment suggestFragment;
  /**
   * Toolbar of the map side, whose menu setListFilterEnabled clears and rebuilds.
   */
  private Toolbar endToolbar;
  /**
   * Overlay buttons created in code; getMapUIConfiguration sets their alpha, offset and
   * clickability.
   */
  private CardTextView aroundHereButton;
  private CardTextView searchAgainButton;
  @Nullable
  private CardTextView travelGuideButton;

  /**
   * Rounded map zoom; -1 until the first value arrives, and while negative the around-here and
   * travel guide buttons stay hidden.
   */
  private int zoomLevel;

  /**
   * Set by searchForSuggestion before a suggestion search; while true onResult shows no
   * empty-result dialogs and computeBoundingBox returns null, and after that result the list
   * filter is rewritten to the visible map bounds.
   */
  private boolean pendingAdditionalSearch;
  /**
   * True while the map has moved since the last result; it allows the search-again button in
   * single-pane layout.
   */
  private boolean pendingSearch;
  /**
   * Saved and restored across recreation, set back to true when the child back stack empties and
   * cleared by each result.
   */
  private boolean initialSearch;
  /**
   * Tracks whether the view model has a contextual snippet after a map item is selected or
   * deselected, and is cleared when a map item changes; it gates the around-here and search-again
   * buttons.
   */
  private boolean locationAvailable;

  /**
   * Created lazily in refreshRegionsForMap and cancelled and dropped when a list appears or the
   * view is destroyed.
   */
  @Nullable
  private RegionsRequester regionsRequester;
  /**
   * First region returned for the visible map bounds; it sets the travel guide button's text and
   * is saved across recreation.
   */
  @Nullable
  private GeoRegion visibleRegion;

  /**
   * All three factories pass the same first three arguments to createArguments and differ only in
   * the navigation items and list builder they hand over.
   */
  public static MapSearchFragment newInstance() {
    MapSearchFragment fragment = new MapSearchFragment();
    fragment.setArguments(createArguments(null, true, 0, null, null));
    return fragment;
  }

  /**
   * Starts the screen with the given list builder stored in the arguments; hasSameTypesAsInitial
   * and hasSameBoundingBox later compare against the data source read back from these arguments.
   */
  public static MapSearchFragment newInstanceWithSnippet(@Nullable SnippetListFragment.SnippetListBuilder snippetListBuilder) {
    MapSearchFragment fragment = new MapSearchFragment();
    fragment.setArguments(createArguments(null, true, 0, null, snippetListBuilder));
    return fragment;
  }

  /**
   * Like newInstanceWithSnippet, but also stores the navigation items that
   * super.getNavigationItems can return while the list still has the initial types.
   */
  public static MapSearchFragment newInstanceWithFilters(@Nullable NavigationItem[] navigationItems,
      @Nullable SnippetListFragment.SnippetListBuilder snippetListBuilder) {
    MapSearchFragment fragment = new MapSearchFragment();
    fragment.setArguments(createArguments(null, true, 0, navigationItems, snippetListBuilder));
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A first creation counts as an initial search; after recreation the saved value is used, and
    // a missing key still counts as true.
    initialSearch = savedInstanceState == null || savedInstanceState.getBoolean(INITIAL_SEARCH_KEY, true);

    // -1 means the zoom level is not known yet and keeps the map buttons hidden in
    // getMapUIConfiguration().
    zoomLevel = -1;
    locationAvailable = false;
    // Starts true so the search-again button can show before the first result arrives.
    pendingSearch = true;
    // Restores a suggestion search that was still waiting for its result when the state was saved.
    pendingAdditionalSearch = savedInstanceState != null && savedInstanceState.getBoolean(PENDING_ADDITIONAL_SEARCH_WITH_SUGGESTION_KEY);
    visibleRegion = savedInstanceState != null ? BundleUtils.getGeoRegion(savedInstanceState, STATE_VISIBLE_REGION) : null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base class may return no view; then none of the child fragments or buttons are set up.
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      return null;
    }

    // Only the end toolbar is used; the start container holds the search fragment instead.
    Toolbar startToolbar = view.findViewById(R.id.app_bar_start).findViewById(R.id.toolbar);
    startToolbar.setVisibility(View.GONE);

    endToolbar = view.findViewById(R.id.app_bar_end).findViewById(R.id.toolbar);
    // the map's controls and the top buttons follow the height of the search panels
    view.findViewById(R.id.app_bar_start).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      if (b != ob && getNavigationHost() != null) {
        getNavigationHost().refresh();
      }
    });

    // Restored child fragments already exist after recreation, so looking them up by tag avoids
    // adding a second copy of each.
    searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag(TAG_SEARCH_FRAGMENT);

    if (searchFragment == null) {
      // New instances are put into the fields before the transaction, so the fields are set even
      // when canCommitTransaction refuses the commit.
      suggestFragment = SuggestFragment.newInstance(null, false);
      Fragment toolbarFragment = SearchFragment.newInstance(getString(R.string.search_placeholder), !isBottomBarRoot());
      searchFragment = (SearchFragment) toolbarFragment;

      // The suggest fragment is added and hidden in the same transaction, so it never appears
      // until the OPEN action shows it.
      if (LocationConverter.canCommitTransaction(this)) {
        getChildFragmentManager().beginTransaction()
            .add(R.id.fragment_container_app_bar_start, toolbarFragment, TAG_SEARCH_FRAGMENT)
            .add(R.id.fragment_container_suggest, suggestFragment, TAG_SUGGEST_FRAGMENT)
            .hide(suggestFragment)
            .commit();
      }
    } else {
      suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag(TAG_SUGGEST_FRAGMENT);
    }

    // Set in both branches so a restored suggest fragment also slides in from the bottom.
    suggestFragment.setEnterTransition(new Slide(Gravity.BOTTOM));

    // Registered with observeTag for the suggestion fragment's tag; on each change it resets the
    // search state when the back stack is empty, or empties the query text when the search field
    // has no text, and then rebuilds the map toolbar menu.
    getChildFragmentManager().addOnBackStackChangedListener(new BackStackChangeListener(this) {
      @Override
      protected void onBackStackChanged(String name, String previousName, int backStackCount, int previousCount) {
        // An empty back stack means the suggestion panel and any list added by showResults are
        // gone, so the toolbar is reset and the next search counts as initial again.
        if (backStackCount == 0) {
          onSearchStarted();
          searchFragment.collapseToolbar();
          searchFragment.expandToolbar();
          initialSearch = true;
        } else if (!searchFragment.hasText()) {
          searchFragment.setQueryText("");
        }

        requestMapResult(this::searchAtMapCenter);
      }

      // Rebuilds the map side menu, using the controller's initial-load flag as the enable flag
      // for setListFilterEnabled.
      private void searchAtMapCenter(@NonNull MapBoxFragment.MapBoxController mapBoxController) {
        setListFilterEnabled(mapBoxController.isInitialLoad());
      }
    }.observeTag(TAG_SUGGEST_FRAGMENT));

    ViewGroup rootView = (ViewGroup) view;
    // Placed bottom center with a 28dp bottom margin; getMapUIConfiguration later lifts it by the
    // bottom inset.
    aroundHereButton = createButton(R.string.map_generic_option_around_here, R.color.customer_colors__group_b, R.color.customer_colors__group_b_text, 0);
    // setForceDarkAllowed exists from API 29 on, and turning it off keeps the button's own group
    // colors in dark mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      aroundHereButton.setForceDarkAllowed(false);
    }

    ViewGroup.MarginLayoutParams marginParamsAroundHere = createMarginParams(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
        new int[] { 0, 0, 0, DisplayUtils.dpToPx(requireContext(), 28) });
    rootView.addView(aroundHereButton, marginParamsAroundHere);

    aroundHereButton.setOnClickListener(this::onAroundHereClicked);

    // The search-again and travel guide buttons go into the map side container at the top, 16dp
    // down, so both use the same topOffset translation.
    ViewGroup containerEnd = (ViewGroup) rootView.findViewById(R.id.split_screen_layout_end);
    searchAgainButton = createButton(R.string.map_generic_option_search_again_here, R.color.customer_colors__group_b, R.color.customer_colors__group_b_text,
        R.drawable.ic_search_group_b_24dp);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      searchAgainButton.setForceDarkAllowed(false);
    }

    ViewGroup.MarginLayoutParams marginParamsSearch = createMarginParams(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
        new int[] { 0, DisplayUtils.dpToPx(requireContext(), 16), 0, 0 });
    containerEnd.addView(searchAgainButton, marginParamsSearch);

    searchAgainButton.setOnClickListener(this::onSearchAgainClicked);

    // With the resource flag off the field stays null, and every later use checks it for null.
    if (getResources().getBoolean(R.bool.travel_guide__enabled)) {
      travelGuideButton = createButton(0, R.color.oa_white, R.color.oa_black, R.drawable.ic_book_black_24dp);
      int buttonSize = DisplayUtils.dpToPx(requireContext(), 56);
      // Text width leaves room for four 56dp button widths; for example at 1080px wide and density
      // 2.625, 56dp is 147px, four are 588px, leaving 492px.
      int maxWidth = getResources().getDisplayMetrics().widthPixels - Math.round(buttonSize * 4.0f);
      travelGuideButton.setTextMaxWidth(maxWidth);
      ViewGroup.MarginLayoutParams marginParamsRegionSuggestion = createMarginParams(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
          new int[] { 0, DisplayUtils.dpToPx(requireContext(), 16), 0, 0 });
      containerEnd.addView(travelGuideButton, marginParamsRegionSuggestion);

      travelGuideButton.setOnClickListener(this::onRegionSuggestionClicked);
    }

    return view;
  }

  private void onAroundHereClicked(View view) {
    // The search runs once the map controller is available, since it needs the visible bounds.
    requestMapResult(this::searchVisibleRegion);
  }

  /**
   * Starts a fresh filter holding only a region or the visible bounds, so any types or query of
   * the current list are dropped.
   */
  private void searchVisibleRegion(@NonNull MapBoxFragment.MapBoxController mapBoxController) {
    AppAnalytics.setScreenName(null, this);

    // Read before clearActionsState() runs.
    Pair<String, BoundingBox> regionAndBounds = regionAndBoundsFor(mapBoxController);

    clearActionsState();

    FilterQueryX filter = FilterQueryX.builder()
        .region(regionAndBounds.first)
        .boundingBox(regionAndBounds.second)
        .build();

    // The map item is made active so the new results show on the map.
    searchFilter(filter, NAVIGATION_ITEM_MAP);
  }

  private void onSearchAgainClicked(View view) {
    requestMapResult(this::searchInBounds);
  }

  /**
   * Unlike searchVisibleRegion, a current filter keeps its types, query and other fields and only
   * has its region and bounds replaced.
   */
  private void searchInBounds(@NonNull MapBoxFragment.MapBoxController mapBoxController) {
    Pair<String, BoundingBox> region = regionAndBoundsFor(mapBoxController);

    clearActionsState();

    SnippetListFragment listFragment = getListFragment();
    // The data source is read back by building a SnippetListFragment from the list's arguments;
    // the same pattern recurs in the helpers below.
    OoiDataSource dataSource = listFragment != null ? SnippetListFragment.newInstance(listFragment.getArguments()).getDataSource() : null;
    if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterDataSource filterSource = (FilterDataSource) dataSource;
      FilterQueryX newFilter = filterSource.getFilter().newBuilder()
          .region(region.first)
          .boundingBox(region.second)
          .build();
      searchFilter(newFilter, NAVIGATION_ITEM_MAP);
    } else {
      FilterQueryX newFilter = FilterQueryX.builder()
          .region(region.first)
          .boundingBox(region.second)
          .build();
      searchFilter(newFilter, NAVIGATION_ITEM_MAP);
    }
  }

  private void onRegionSuggestionClicked(View view) {
    // Nothing to suggest until onRegionsLoaded has stored a region.
    if (visibleRegion == null) {
      return;
    }

    // The visible region becomes the contextual snippet; its point is the bounding box center, or
    // null when the region has no box.
    getMapViewModel().addContextualSnippet(OoiSuggestion.builder()
        .id(visibleRegion.getId())
        .title(visibleRegion.getTitle())
        .point(visibleRegion.getBbox() != null ? visibleRegion.getBbox().getCenter() : null)
        .bbox(visibleRegion.getBbox())
        .build());
  }

  /**
   * Returns a region id with no bounds when the contextual snippet is a REGION, otherwise no
   * region and the visible bounds; for example a selected region with id "r1" gives ("r1", null).
   */
  private Pair<String, BoundingBox> regionAndBoundsFor(MapBoxFragment.MapBoxController mapBoxController) {
    String region = null;

    OoiSnippet selectedSnippet = getMapViewModel().getContextualSnippet();
    if (selectedSnippet != null && selectedSnippet.getType() == OoiType.REGION) {
      region = selectedSnippet.getId();
    }

    // a selected region replaces the visible bounds
    return region != null ? new Pair<>(region, null) : new Pair<>(null, mapBoxController.getVisibleBounds());
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Observed with the view lifecycle owner so the observer goes away with the view; each state
    // change refreshes the search progress indicator.
    getMapViewModel().getProgressState().observe(getSafeViewLifecycleOwner(), this::onLoadingStateChanged);

    // First zoom read; until it completes zoomLevel stays -1 and the zoom-gated buttons stay
    // hidden.
    requestMapResult(this::updateZoom);
  }

  private void onLoadingStateChanged(MapViewModel.State state) {
    updateSearchVisibility();
  }

  private void updateZoom(@NonNull MapBoxFragment.MapBoxController mapBoxController) {
    // Math.round returns a long, cast to int; for example zoom 12.6 becomes 13 and 12.4 becomes
    // 12.
    zoomLevel = (int) Math.round(mapBoxController.getZoom());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(INITIAL_SEARCH_KEY, initialSearch);
    outState.putBoolean(PENDING_ADDITIONAL_SEARCH_WITH_SUGGESTION_KEY, pendingAdditionalSearch);
    // Null is passed as well; onCreate reads the key back only when a saved state exists.
    BundleUtils.put(outState, STATE_VISIBLE_REGION, visibleRegion);
  }

  @Override
  public void onDestroyView() {
    // The requester is cancelled and dropped before the view goes; refreshRegionsForMap creates a
    // new one when it next needs one.
    if (regionsRequester != null) {
      regionsRequester.cancel();
      regionsRequester = null;
    }

    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Each start rebuilds the map side menu for the current initial-load state.
    requestMapResult(this::searchAtMapCenter);
  }

  private void searchAtMapCenter(@NonNull MapBoxFragment.MapBoxController mapBoxController) {
    setListFilterEnabled(mapBoxController.isInitialLoad());
  }

  @Override
  public boolean consumeIntentData(@NonNull Bundle intentExtras) {
    // Only extras whose intent_action equals this search action string are handled here; all other
    // extras go to the base class.
    if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intentExtras.getString("intent_action"))) {
      String query = intentExtras.getString("query");

      if (query != null && !query.isEmpty()) {
        // Posted so the search runs after the current intent handling, and after the module's
        // first layout: that layout moves the focus off the search field, which drops a list
        // shown before it. The intent counts as handled even when the query is empty.
        if (ViewCompat.isLaidOut(requireView())) {
          getHandler().post(() -> searchWithQuery(query));
        } else {
          // The listener removes itself on the first layout change, so the posted search runs
          // once.
          requireView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
              v.removeOnLayoutChangeListener(this);
              getHandler().post(() -> searchWithQuery(query));
            }
          });
        }
      }

      // Returns true for any matching action, even with a null or empty query, so the base class
      // never sees it.
      return true;
    }

    return super.consumeIntentData(intentExtras);
  }

  private void searchWithQuery(String query) {
    // Goes through the same path as text typed into the toolbar, so the current list filter keeps
    // its other fields.
    onQueryTextSubmit(searchFragment, query);
  }

  @Override
  public void refreshAccessibility() {
    // An expanded search toolbar hides the map from accessibility; with a list the base class
    // decides; otherwise the map is made visible.
    if (searchFragment != null && searchFragment.isToolbarExpanded()) {
      setMapVisible(false);
    } else if (hasListFragment()) {
      super.refreshAccessibility();
    } else {
      setMapVisible(true);
    }
  }

  @Override
  protected void setListImportantForAccessibility(boolean active) {
    super.setListImportantForAccessibility(active);

    // Search and suggestion views follow the list: active gives YES, inactive gives
    // NO_HIDE_DESCENDANTS, which also hides their children from accessibility services.
    int importantForAccessibility = active ? View.IMPORTANT_FOR_ACCESSIBILITY_YES :
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

    Fragment searchChild = getChildFragmentManager().findFragmentByTag(TAG_SEARCH_FRAGMENT);
    if (searchChild != null && searchChild.getView() != null) {
      searchChild.getView().setImportantForAccessibility(importantForAccessibility);
    }
    Fragment suggestChild = getChildFragmentManager().findFragmentByTag(TAG_SUGGEST_FRAGMENT);
    if (suggestChild != null && suggestChild.getView() != null) {
      suggestChild.getView().setImportantForAccessibility(importantForAccessibility);
    }
  }

  @NonNull
  @Override
  public SpeedDialConfig getMapUIConfiguration() {
    // Recomputed on each call; besides building the config it animates the overlay buttons' alpha
    // and offsets and sets their clickability.
    final SpeedDialConfig.Builder builder = super.getMapUIConfiguration().toBuilder();

    boolean isAroundHereButtonVisible;
    boolean isTravelGuideButtonVisible = false;
    boolean isSearchAgainButtonVisible;

    // A paddingEnd of -1 counts as zero; for example paddingEnd 40 on a bottom bar root at density
    // 2.625 becomes 40 plus 147, so 187px.
    int bottomInset = builder.getPaddingEnd() != -1 ? builder.getPaddingEnd() : 0;
    if (isBottomBarRoot()) {
      bottomInset += DisplayUtils.dpToPx(requireContext(), 56);
    }
    // In split screen with several navigation items the navigation bar height is added to the
    // bottom inset, and it becomes paddingEnd when there is no list or the map is fullscreen.
    if (isSplitScreen() && hasMultipleItems()) {
      int topInset = MapItemListener.navigationBarHeight(getContext());
      bottomInset += topInset;

      if (!hasListFragment() || isFullscreen()) {
        builder.setPaddingEnd(topInset);
      }
    }

    // Shown only after the zoom is known, outside fullscreen, with no list and no visible
    // suggestions, and in split screen only when a location is available.
    isAroundHereButtonVisible = zoomLevel >= 0 && !isFullscreen() && !hasListFragment() && !suggestFragment.isVisible()
        && (locationAvailable || !isSplitScreen());
    aroundHereButton.setClickable(isAroundHereButtonVisible);
    // Negative translation lifts the button above the bottom inset, for example 187px up for the
    // inset above.
    aroundHereButton.animate()
        .alpha(isAroundHereButtonVisible ? 1 : 0)
        .translationY(-bottomInset)
        .start();

    // Fullscreen uses no top offset; otherwise the builder computes it for the activity.
    int topOffset = isFullscreen() ? 0 : builder.computeBottomOffset(getActivity());
    // the top buttons lie below the search with its filters, the map's controls also below the
    // map side's bar
    View appBarStart = getView() != null ? getView().findViewById(R.id.app_bar_start) : null;
    // In single-pane, non-fullscreen layout the offset is the search panel's bottom minus the map
    // side's top margin, at least 0; for example bottom 300 and margin 120 give 180, and
    // paddingBottom becomes the larger of that and the end toolbar height.
    if (appBarStart != null && !isFullscreen() && !isSplitScreen()) {
      // The end toolbar's grandparent is the map side layout whose top margin is subtracted.
      View layoutEnd = (View) endToolbar.getParent().getParent();
      topOffset = Math.max(0, appBarStart.getBottom() - ((ViewGroup.MarginLayoutParams) layoutEnd.getLayoutParams()).topMargin);
      builder.setPaddingBottom(Math.max(topOffset, endToolbar.getLayoutParams().height));
    }

    // Needs a list whose data source has no filter; then it shows while a search is pending in
    // single pane, or whenever a location is available.
    isSearchAgainButtonVisible = !isFullscreen() && hasListFragment() && !getListFragment().getDataSourceHasFilter();
    if (isSearchAgainButtonVisible) {
      isSearchAgainButtonVisible = (pendingSearch && !isSplitScreen()) || (locationAvailable);
    }

    searchAgainButton.setClickable(isSearchAgainButtonVisible);
    searchAgainButton.animate().alpha(isSearchAgainButtonVisible ? 1 : 0)
        .translationY(topOffset)
        .start();

    // Region suggestion
    if (travelGuideButton != null && zoomLevel >= 0) {
      // Shown only when a region is known, outside fullscreen and split screen, with no list and
      // no visible suggestions; the text is set only then.
      isTravelGuideButtonVisible = visibleRegion != null && !isFullscreen() && !hasListFragment() && !suggestFragment.isVisible()
          && !isSplitScreen();
      if (isTravelGuideButtonVisible) {
        travelGuideButton.setText(visibleRegion.getTitle());
      }
      travelGuideButton.setClickable(isTravelGuideButtonVisible);
      travelGuideButton.animate().alpha(isTravelGuideButtonVisible ? 1 : 0)
          .translationY(topOffset)
          .start();
    }

    // Moves the map controls down by 32dp when either top button is shown, so they do not overlap.
    builder.setPosition(isTravelGuideButtonVisible || isSearchAgainButtonVisible ? DisplayUtils.dpToPx(requireContext(), 32) : 0);

    // With no list and the suggestion panel hidden the map uses no top padding.
    if (!hasListFragment() && suggestFragment.isHidden()) {
      builder.setPaddingTop(0);
    }

    return builder.build();
  }

  private boolean hasSearchableFilter() {
    // True unless the list shows a filter data source whose filter fails isSearchableFilter.
    SnippetListFragment fragment = getListFragment();
    OoiDataSource dataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
    if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      return isSearchableFilter(((FilterDataSource) dataSource).getFilter());
    }
    return true;
  }

  /**
   * A filter is unsearchable only when it has exactly one type and that type is USER, BASKET or
   * ORGANIZATION; for example {TOUR} or {USER, TOUR} give true, {USER} gives false, and a null
   * filter or null types give true.
   */
  public static boolean isSearchableFilter(@Nullable FilterQueryX filter) {
    if (filter == null) {
      return true;
    }

    Set<SearchType> type = filter.getTypes();
    if (type == null || type.size() != 1) {
      return true;
    }

    SearchType searchType = type.iterator().next();
    if (searchType == SearchType.USER
        || searchType == SearchType.BASKET
        || searchType == SearchType.ORGANIZATION) {
      return false;
    }
    return true;
  }

  /**
   * True only when both the list's current source and the source in this fragment's arguments are
   * filters with non-null filters whose type sets are equal or both null; any other source gives
   * false.
   */
  private boolean hasSameTypesAsInitial() {
    SnippetListFragment fragment = getListFragment();
    OoiDataSource currentDataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
    OoiDataSource dataSource = SnippetListFragment.newInstance(getArguments()).getDataSource();
    if (currentDataSource != null && currentDataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER
        && dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterDataSource filterSource = (FilterDataSource) dataSource;
      FilterQueryX initialFilter = filterSource.getFilter();
      FilterQueryX currentFilter = ((FilterDataSource) currentDataSource).getFilter();
      if (initialFilter != null && currentFilter != null) {
        Set<SearchType> types = initialFilter.getTypes();
        Set<SearchType> currentTypes = currentFilter.getTypes();
        if (types == null && currentTypes == null) {
          return true;
        }
        if (types != null && types.equals(currentTypes)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same comparison as hasSameTypesAsInitial but on bounding boxes, matched element by element
   * through their flat arrays; two null boxes also count as equal.
   */
  private boolean hasSameBoundingBox() {
    SnippetListFragment fragment = getListFragment();
    OoiDataSource currentDataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
    OoiDataSource dataSource = SnippetListFragment.newInstance(getArguments()).getDataSource();
    if (currentDataSource != null && currentDataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER
        && dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterDataSource filterSource = (FilterDataSource) dataSource;
      FilterQueryX initialFilter = filterSource.getFilter();
      FilterQueryX currentFilter = ((FilterDataSource) currentDataSource).getFilter();
      if (initialFilter != null && currentFilter != null) {
        BoundingBox bbox = initialFilter.getBoundingBox();
        BoundingBox otherBbox = currentFilter.getBoundingBox();
        if (bbox == null && otherBbox == null) {
          return true;
        } else if (bbox != null && otherBbox != null && Arrays.equals(bbox.asFlatArray(), otherBbox.asFlatArray())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only when the list shows a filter that carries a bounding box.
   */
  private boolean hasBoundingBoxFilter() {
    SnippetListFragment fragment = getListFragment();
    OoiDataSource dataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
    if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterQueryX filterQueryX = ((FilterDataSource) dataSource).getFilter();
      if (filterQueryX != null && filterQueryX.getBoundingBox() != null) {
        return true;
      }
    }
    return false;
  }

  @MenuRes
  private int getCreateMenuId() {
    SnippetListFragment fragment = getListFragment();
    OoiDataSource dataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
    if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterQueryX filter = ((FilterDataSource) dataSource).getFilter();
      if (filter == null) {
        return 0;
      }
      Set<SearchType> type = filter.getTypes();
      if (type == null || type.size() != 1) {
        return 0;
      }
      OoiType ooiType = type.iterator().next().asOoiType();
      if (ooiType == null) {
        return 0;
      }
      switch (ooiType) {
        case CONDITION:
          return R.menu.create_condition_menu;
        case TOUR:
          return R.menu.create_route_menu;
        case BASKET:
          return R.menu.create_basket_menu;
        case FACILITY:
          return R.menu.create_facility_menu;
      }
    }
    return 0;
  }

  @NonNull
  @Override
  protected NavigationItem[] getNavigationItems() {
    // While the list types match the initial ones the base class items are used; otherwise map and
    // list for searchable filters and only the list for unsearchable ones, for example initial
    // {TOUR} and current {USER} gives only LIST.
    return hasSameTypesAsInitial() ? super.getNavigationItems() : hasSearchableFilter()
        ? new NavigationItem[] { NavigationItem.MAP, NavigationItem.LIST } : new NavigationItem[] { NavigationItem.LIST };
  }

  @Override
  protected boolean canShowMapAndList() {
    // Map and list are not shown side by side while the suggestion panel is open.
    return super.canShowMapAndList() && suggestFragment.isHidden();
  }

  @Override
  protected void updateLayout(boolean split) {
    super.updateLayout(split);

    // The progress indicator depends on the layout, so it is refreshed after each layout update.
    updateSearchVisibility();
  }

  @Override
  public void onFilterSuggestion(@NonNull SearchFilter searchFilter) {
    super.onFilterSuggestion(searchFilter);

    if (searchFragment != null) {
      // Collapses the toolbar once a filter suggestion is chosen, then refreshes the progress
      // indicator.
      searchFragment.collapseToolbar();
    }

    updateSearchVisibility();
  }

  @Override
  public void onFilterQueryChanged(@NonNull FilterModuleFragment filterModuleFragment, @Nullable FilterQueryX filterQuery) {
    // Unsearchable filters lose region and bounds because their results are not placed on the map;
    // filterQuery is non-null here since isSearchableFilter returns true for null.
    if (!isSearchableFilter(filterQuery)) {
      filterQuery = filterQuery.newBuilder()
          .region(null)
          .boundingBox(null)
          .build();
    }

    super.onFilterQueryChanged(filterModuleFragment, filterQuery);
  }

  private void updateSearchVisibility() {
    if (searchFragment != null) {
      // The progress view doubles as the search button, shown for a single filtered map result or
      // while the map is busy.
      searchFragment.setProgressVisible(shouldShowSearchButton());
    }
  }

  private boolean shouldShowSearchButton() {
    // True only with a single navigation item, the map item active and a list whose data source
    // has a filter.
    boolean hasSingleSearchableFilter = !hasMultipleItems()
        && getNavigationView().isActive(NAVIGATION_ITEM_MAP)
        && hasListFragment() && getListFragment().getDataSourceHasFilter();

    boolean isBusy = getMapViewModel().getProgressState().getValue() == MapViewModel.State.BUSY;

    return hasSingleSearchableFilter || isBusy;
  }

  private void setListFilterEnabled(boolean enable) {
    // Guards calls that arrive from map events and posted callbacks after the fragment has left
    // its activity.
    if (!isAdded() || isDetached()) {
      return;
    }

    // Cleared first because inflateMenu adds items to the existing menu, which would otherwise
    // collect duplicates.
    if (endToolbar.getMenu() != null) {
      endToolbar.getMenu().clear();
    }

    // Without a list, several navigation items get a download menu in the toolbar, while a single
    // item gets it as the search fragment's hint resource; the inactive variant needs offline
    // saving and either upgrades or the destination app flag.
    if (!hasListFragment()) {
      if (hasMultipleItems() && enable) {
        endToolbar.inflateMenu(R.menu.map_download_menu);
        endToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
      } else if (hasMultipleItems() && !enable && getResources().getBoolean(R.bool.offline__enabled)
          && (PurchaseSettings.proAccountUpgradesAvailable(requireContext()) || getResources().getBoolean(R.bool.destination_app__enabled))) {
        endToolbar.inflateMenu(R.menu.map_download_menu_inactive);
        endToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
      } else if (!hasMultipleItems() && enable) {
        searchFragment.setHintResource(R.menu.map_download_menu);
      } else if (!hasMultipleItems() && !enable && getResources().getBoolean(R.bool.offline__enabled)
          && (PurchaseSettings.proAccountUpgradesAvailable(requireContext()) || getResources().getBoolean(R.bool.destination_app__enabled))) {
        searchFragment.setHintResource(R.menu.map_download_menu_inactive);
      } else {
        searchFragment.clearQuery();
      }
    } else {
      // With a list, a create menu is offered only when the DMS flag is on and the list filter
      // maps to a menu id.
      searchFragment.clearQuery();

      @MenuRes
      int itemId = getCreateMenuId();
      if (getResources().getBoolean(R.bool.dms__enabled) && itemId != 0) {
        // The menu is added only inside the user callback, after the permission checks, and not at
        // all when no user is returned.
        UserBarrier.user(this, user -> {
          if (user == null) {
            return null;
          }

          OoiType ooiType;
          // Maps the menu id back to its OoiType, the reverse of getCreateMenuId.
          switch (itemId) {
            case R.menu.create_basket_menu:
              ooiType = OoiType.BASKET;
              break;
            case R.menu.create_condition_menu:
              ooiType = OoiType.CONDITION;
              break;
            case R.menu.create_facility_menu:
              ooiType = OoiType.FACILITY;
              break;
            case R.menu.create_route_menu:
              ooiType = OoiType.TOUR;
              break;
            default:
              return null;
          }

          // The user needs CREATE_OF permission for the type, and baskets also need a pro
          // membership.
          if (!LocationConverter.getPermissions(user, ooiType).contains(Permission.CREATE_OF)) {
            return null;
          } else if (ooiType == OoiType.BASKET && (user.getMembership() == null || !user.getMembership().isProUser())) {
            return null;
          }

          if (hasMultipleItems()) {
            endToolbar.inflateMenu(itemId);
            endToolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
          } else {
            searchFragment.setHintResource(itemId);
          }

          return null;
        });
      }
    }
  }

  @CallSuper
  @Override
  public void onResult(@NonNull SnippetListFragment fragment, @NonNull PagerData<OoiSnippet> data) {

    // Empty-result handling is skipped for suggestion searches, whose follow-up is handled after
    // super.onResult.
    if (!pendingAdditionalSearch) {
      // No elements and no current page is taken as a failed load; the dialog appears only when
      // isNoSearchResultsHandled did not start a retry and the map is active.
      if (data.getAllElements().isEmpty() && data.getCurrentPage() == null) {
        if (!isNoSearchResultsHandled() && getNavigationView().isActive(NAVIGATION_ITEM_MAP)) {
          showDialog(AlertDialogFragment.builder()
              .title(getString(R.string.no_results))
              .message(getString(R.string.no_server_connect))
              .positiveButton(getString(R.string.ok))
              .build(), null);
        }
      } else if (data.getAllElements().isEmpty() && !isNoSearchResultsHandled()) {
        SnippetListFragment listFragment = getListFragment();
        OoiDataSource currentDataSource = listFragment != null ? SnippetListFragment.newInstance(listFragment.getArguments()).getDataSource() : null;
        boolean hasMapActive = getNavigationView().isActive(NAVIGATION_ITEM_MAP);

        if (currentDataSource != null && currentDataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER && listFragment.getArguments() != null) {
          FilterDataSource fragmentSource = (FilterDataSource) currentDataSource;

          Set<String> fullyTranslatedLanguages = fragmentSource.getFilter().getFullyTranslatedLanguages();
          // With exactly one fully translated language set, the dialog offers to search all
          // languages; its tag is matched in onClick.
          if (fullyTranslatedLanguages != null && fullyTranslatedLanguages.size() == 1) {
            showDialog(AlertDialogFragment.builder()
                .title(getString(R.string.no_results))
                .positiveButton(getString(R.string.filter_allLanguages))
                .negativeButton(getString(R.string.cancel))
                .build(), "reset_languages_dialog");

            // Prevents a second no-result dialog on top of the language dialog.
            hasMapActive = false;
          }
        }

        if (hasMapActive) {
          // A filter with bounds gets a message about the map area; otherwise a plain no-results
          // message.
          int stringResource = hasBoundingBoxFilter() ? R.string.map_generic_option_no_result_message : R.string.no_results;
          showDialog(AlertDialogFragment.builder()
              .title(getString(R.string.no_results))
              .message(getString(stringResource))
              .positiveButton(getString(R.string.ok))
              .build(), null);
        }
      }
    }

    // A result ends the pending search, hiding the search-again button until the next scroll or
    // scale.
    pendingSearch = false;

    initialSearch = false;
    onSearchStarted();

    super.onResult(fragment, data);

    // After a suggestion search, the list's arguments are rewritten to the same filter without a
    // query and bounded by the visible map, without calling reloadData.
    if (pendingAdditionalSearch) {
      pendingAdditionalSearch = false;
      SnippetListFragment listFragment = getListFragment();
      OoiDataSource listSource = listFragment != null ? SnippetListFragment.newInstance(listFragment.getArguments()).getDataSource() : null;
      if (listSource != null && listSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER
          && listFragment.getArguments() != null) {
        requestMapResult(mapBoxController -> {
          FilterDataSource fragmentSource = (FilterDataSource) listSource;
          FilterQueryX fragmentFilter = fragmentSource.getFilter();
          FilterDataSource newDataSource = new FilterDataSource(fragmentFilter.newBuilder()
              .query(null)
              .boundingBox(mapBoxController.getVisibleBounds())
              .build());
          listFragment.getArguments().putAll(SnippetListFragment.newInstance().setDataSource(newDataSource).toBundle());
        });
      }
    }
  }

  /**
   * When the list filter has bounds equal to the initial ones, starts the same search without
   * bounds and returns true; otherwise false and no search.
   */
  private boolean isNoSearchResultsHandled() {
    SnippetListFragment listFragment = getListFragment();
    OoiDataSource listSource = listFragment != null ? SnippetListFragment.newInstance(listFragment.getArguments()).getDataSource() : null;
    if (listSource != null && listSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterDataSource fragmentSource = (FilterDataSource) listSource;
      FilterQueryX filter = fragmentSource.getFilter();
      BoundingBox bbox = filter.getBoundingBox();
      if (bbox != null && hasSameBoundingBox()) {
        searchFilter(filter.newBuilder()
            .boundingBox(null)
            .build(), getNavigationView().getCurrentNavigationItem());

        return true;
      }
    }
    return false;
  }

  @Override
  protected BoundingBox computeBoundingBox(@NonNull PagerData<OoiSnippet> data) {
    // Suggestion results keep the camera where the suggestion put it.
    if (pendingAdditionalSearch) {
      return null;
    }

    SnippetListFragment listFragment = getListFragment();
    OoiDataSource source = listFragment != null ? SnippetListFragment.newInstance(listFragment.getArguments()).getDataSource() : null;
    // A filter without a query that is bounded by a box or regions already matches the map area,
    // so the camera is not moved.
    if (source != null && source.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterDataSource fragmentSource = (FilterDataSource) source;
      FilterQueryX filter = fragmentSource.getFilter();
      if (filter.getQuery() == null && (filter.getBoundingBox() != null
          || (filter.getRegions() != null && !filter.getRegions().isEmpty()))) {
        return null;
      }
    }

    // only the first elements are used for the bounds
    if (data.getCurrentPage() != null && data.getAllElements().size() == data.getCurrentPage().size()) {
      List<OoiSnippet> fullDataSet = data.getAllElements();
      int maxSize = 10;
      BoundingBox bounds = MapFeatureFactory.boundingBoxOf(fullDataSet.subList(0, Math.min(maxSize, fullDataSet.size())));
      // A valid box with non-zero span is needed; one result alone would give an empty span.
      if (bounds != null && bounds.isValid() && !bounds.isEmptySpan()) {
        return bounds;
      }
    }

    return super.computeBoundingBox(data);
  }

  @Override
  protected void onSearchStarted() {
    // Unsearchable filters show no map results, so the list item is activated for them.
    if (!hasSearchableFilter()) {
      // Activate list for current results
      getNavigationView().setActiveItem(NAVIGATION_ITEM_LIST, true);
    }

    super.onSearchStarted();
  }

  @Override
  protected void adaptUIToMapTheme(boolean hasContextualSnippet) {
    super.adaptUIToMapTheme(hasContextualSnippet);

    // Only tablets change the travel guide card color, darker while a contextual snippet is shown.
    if (!ScreenUtils.isTablet(requireContext())) {
      return;
    }

    if (travelGuideButton != null) {
      travelGuideButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(),
          hasContextualSnippet ? R.color.oa_gray_3f : R.color.oa_white));
    }
  }

  @Override
  public void onMapEvent(@NonNull MapFragment mapFragment, @NonNull MapFragment.MapFragmentEvent mapEvent) {
    super.onMapEvent(mapFragment, mapEvent);

    // Offline availability rebuilds the menu, download and fullscreen changes refresh the layout,
    // camera idle reads the new zoom and regions, and scroll or scale mark a search as pending.
    switch (mapEvent) {
      case OFFLINE_SAVING_AVAILABLE:
        setListFilterEnabled(true);
        break;
      case OFFLINE_SAVING_UNAVAILABLE:
        setListFilterEnabled(false);
        break;
      case DOWNLOAD_SHOW:
      case FULLSCREEN_ENABLED:
        // Posted so the toolbar collapses after the current event; onDownloadShow skips the work
        // once detached or after state saving.
        getHandler().post(this::onDownloadShow);
        break;
      case DOWNLOAD_HIDE:
      case FULLSCREEN_DISABLED:
        getNavigationHost().refresh();
        break;
      case CAMERA_IDLE:
        requestMapResult(this::onCameraIdle);
        break;
      case MAP_SCROLL:
      case MAP_SCALE:
        // Only the first scroll or scale after a result refreshes the host; later ones leave
        // pendingSearch as it is.
        if (!pendingSearch) {
          pendingSearch = true;
          getNavigationHost().refresh();
        }
        break;
    }
  }

  private void onDownloadShow() {
    if (isDetached() || isStateSaved()) {
      return;
    }

    searchFragment.collapseToolbar();
    getNavigationHost().refresh();
  }

  private void onCameraIdle(@NonNull MapBoxFragment.MapBoxController mapBoxController) {
    // Compared before storing, so a change such as 12 to 13 refreshes the host.
    boolean isZoomChanged = (int) Math.round(mapBoxController.getZoom()) != zoomLevel;

    zoomLevel = (int) Math.round(mapBoxController.getZoom());

    // Always called, so regions are requested on each camera idle even without a zoom change.
    boolean mapRegionsChanged = refreshRegionsForMap(mapBoxController);
    if (mapRegionsChanged || isZoomChanged) {
      getNavigationHost().refresh();
    }
  }

  /**
   * Requests the visible regions when the map is shown without a list.
   * We only show the suggestion for the first visible region.
   */
  private boolean refreshRegionsForMap(@NonNull MapBoxFragment.MapBoxController mapBoxController) {
    if (travelGuideButton == null) {
      return false;
    }

    // Starts as the button's current clickability; without a list the method returns its opposite
    // after starting a query, with a list it returns it unchanged.
    boolean hasRegionOnMap = travelGuideButton.isClickable();

    if (!hasListFragment()) {
      // No request is made for missing or invalid bounds.
      BoundingBox boundingBox = mapBoxController.getVisibleBounds();
      if (boundingBox != null && boundingBox.isValid()) {
        if (regionsRequester == null) {
          regionsRequester = new RegionsRequester(getOA().search());
        }
        RegionsQuery query = RegionsQuery.builder()
            .boundingBox(mapBoxController.getVisibleBounds())
            .build();
        // The query carries the visible bounds, isSameRegionLike is passed as the comparison
        // against an earlier query, and this fragment receives results through onUpdate and
        // onError.
        regionsRequester.query(query,
            inputQuery -> isSameRegionLike(query, inputQuery), this);
      }
      hasRegionOnMap = !hasRegionOnMap;
    } else {
      if (regionsRequester != null) {
        regionsRequester.cancel();
        regionsRequester = null;
      }

      // With a list showing, the region is cleared so the travel guide button hides.
      visibleRegion = null;
    }

    return hasRegionOnMap;
  }

  private static boolean isSameRegionLike(RegionsQuery searchedRegions, @Nullable RegionsQuery inputRegions) {
    // A missing query or box on either side returns true, and so do boxes that do not overlap.
    if (inputRegions == null || inputRegions.getBoundingBox() == null || searchedRegions.getBoundingBox() == null) {
      return true;
    }

    BoundingBox intersectRegion = inputRegions.getBoundingBox().intersect(searchedRegions.getBoundingBox());

    if (intersectRegion == null) {
      return true;
    }

    // Areas are computed on regions built from the boxes, so they are comparable with each other.
    double intersectingArea = GeoCalculator.area(GeoFactory.regionFromBoundingBox(intersectRegion));
    double oldArea = GeoCalculator.area(GeoFactory.regionFromBoundingBox(inputRegions.getBoundingBox()));

    // True when the overlap is at least the old area or at most 80% of it; for example old area
    // 100 with overlap 70 gives true, overlap 90 gives false.
    return intersectingArea >= oldArea || intersectingArea / oldArea <= 0.8;
  }

  @Override
  public void onAction(SearchFragment searchFragment, SearchFragment.Action action) {
    // No action runs when a fragment transaction cannot be committed.
    if (!LocationConverter.canCommitTransaction(this)) {
      return;
    }

    switch (action) {
      case MENU:
        // With an empty back stack the menu button opens the drawer on a bottom bar root or
        // navigates back; otherwise it pops every child entry, removing suggestions and list.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
          if (isBottomBarRoot()) {
            getNavigationHost().openDrawer();
          } else {
            navigateBack();
          }
        } else {
          getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        break;
      case OPEN: {
        // Old suggestions are cleared only when the panel opens from the plain map, not when
        // reopened over a list.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
          suggestFragment.clearSuggestions();
        }

        // Named with the suggestion tag so the observed back-stack listener and the back button
        // both close it.
        getChildFragmentManager().beginTransaction()
            .show(suggestFragment)
            .addToBackStack(TAG_SUGGEST_FRAGMENT)
            .commit();

        refreshAccessibility();
        break;
      }
      case CLOSE:
        hideFragment(suggestFragment, TAG_SUGGEST_FRAGMENT);

        refreshAccessibility();

        // Text still in the search field keeps the current results.
        if (searchFragment.hasText()) {
          break;
        }

        // if using text search directly, revert back to filter result
        SnippetListFragment fragment = getListFragment();
        OoiDataSource dataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
        if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
          FilterQueryX filter = ((FilterDataSource) dataSource).getFilter();
          // A filter without a query needs no revert.
          if (filter.getQuery() == null) {
            break;
          }

          FilterQueryX filterWithoutQuery = filter.newBuilder()
              .query(null)
              .build();

          OoiDataSource initialDataSource = SnippetListFragment.newInstance(getArguments()).getDataSource();
          FilterQueryX initialFilter = initialDataSource != null && initialDataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER
              ? ((FilterDataSource) initialDataSource).getFilter() : null;
          // With no initial filter and nothing left after removing the query (no bounds, regions
          // or types), all child entries are popped, returning to the plain map.
          if (initialFilter == null
              && filterWithoutQuery.getBoundingBox() == null
              && (filterWithoutQuery.getRegions() == null || filterWithoutQuery.getRegions().isEmpty())
              && (filterWithoutQuery.getTypes() == null || filterWithoutQuery.getTypes().isEmpty())) {
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            break;
          }

          searchFilter(filterWithoutQuery, getNavigationView().getCurrentNavigationItem());
        }
        break;
    }
  }

  @Override
  public boolean onMenuItemSelected(MenuItem menuItem) {
    // Both download items wait for the pro flag before acting.
    if (menuItem.getItemId() == R.id.item_download_inactive) {
      UserBarrier.observeProFlag(this, this::onDownloadZoomRequested);
      return true;
    } else if (menuItem.getItemId() == R.id.item_download) {
      UserBarrier.observeProFlag(this, this::onDownloadRequested);
      return true;
    }

    return AppNavigationUtils.handleMenuItemClick(this, menuItem);
  }

  private Unit onDownloadZoomRequested(Boolean hasProGroupAccess) {
    // Pro access or the destination app flag shows a toast 80dp below the top asking to zoom in;
    // otherwise the save-offline knowledge page when upgrades exist, else only a warning is
    // logged.
    if (hasProGroupAccess || getResources().getBoolean(R.bool.destination_app__enabled)) {
      Toast toast = Toast.makeText(getContext(), R.string.alert_offline_download_zoom, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, DisplayUtils.dpToPx(requireContext(), 80));
      toast.show();
    } else if (PurchaseSettings.proAccountUpgradesAvailable(requireContext())) {
      AppNavigationUtils.showKnowledgePage(this, new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.SAVE_OFFLINE));
    } else {
      Logger.warn(getClass().getName(), "Users should not have the UI option to download items, please check this!");
    }

    return Unit.INSTANCE;
  }

  private Unit onDownloadRequested(Boolean hasProGroupAccess) {
    if (hasProGroupAccess || getResources().getBoolean(R.bool.destination_app__enabled)) {
      // A running SaveOfflineService gets its own screen opened instead of a new download request.
      if (!SaveOfflineService.isRunning()) {
        getFragmentNavigator().navigateTo(OfflineDownloadRequest.create(), null);
      } else if (getContext() != null) {
        getContext().startActivity(IntentFactory.createSaveOfflineIntent(getContext()));
      }
    } else if (PurchaseSettings.proAccountUpgradesAvailable(requireContext())) {
      AppNavigationUtils.showKnowledgePage(this, new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.SAVE_OFFLINE));
    } else {
      Logger.warn(getClass().getName(), "Users should not have the UI option to download items, please check this!");
    }

    return Unit.INSTANCE;
  }

  @Override
  public void onQueryTextSubmit(SearchFragment searchFragment, String query) {
    SnippetListFragment fragment = getListFragment();
    OoiDataSource dataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
    // The query is put into the current list filter, keeping its other fields and the current
    // navigation item; without a filter a query-only search opens in the list.
    if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      searchFilter(((FilterDataSource) dataSource).getFilter().newBuilder()
          .query(query)
          .build(), getNavigationView().getCurrentNavigationItem());
    } else {
      searchFilter(FilterQueryX.builder()
          .query(query)
          .build(), NAVIGATION_ITEM_LIST);
    }
  }

  @Override
  public void onQueryTextChange(SearchFragment searchFragment, String query) {
    if (suggestFragment != null) {
      // Each keystroke is passed on to the suggestion list.
      suggestFragment.setQuery(query);
    }
  }

  @Override
  public void onSuggestionClick(@NonNull SuggestFragment suggestFragment, @NonNull CoordinateSuggestion suggestion) {
    clearActionsState();
    // Set after clearActionsState() so the search state is pending for the new suggestion.
    pendingSearch = true;
    // Suggestion clicks switch to the map so the contextual snippet and its results are shown
    // there.
    searchFragment.collapseToolbar();
    getNavigationView().setActiveItem(NAVIGATION_ITEM_MAP, true);
    getMapViewModel().addContextualSnippet(suggestion);
    // COORDINATE suggestions return early in searchForSuggestion, so only the contextual snippet
    // is added for them.
    searchForSuggestion(suggestion, suggestion.getPoint());
  }

  @Override
  public void onSuggestionClick(@NonNull SuggestFragment suggestFragment, @NonNull LocationSuggestion suggestion) {
    clearActionsState();
    pendingSearch = true;
    searchFragment.collapseToolbar();
    getNavigationView().setActiveItem(NAVIGATION_ITEM_MAP, true);
    getMapViewModel().addContextualSnippet(suggestion);
    searchForSuggestion(suggestion, suggestion.getPoint());
  }

  @Override
  public void onSuggestionClick(@NonNull SuggestFragment suggestFragment, @NonNull SearchSuggestion suggestion) {
    clearActionsState();
    // A search suggestion is run as typed text with its title as query.
    onQueryTextSubmit(searchFragment, suggestion.getTitle());
  }

  @Override
  public void onSuggestionClick(@NonNull SuggestFragment suggestFragment, @NonNull OoiSuggestion suggestion) {
    clearActionsState();
    pendingSearch = true;
    searchFragment.collapseToolbar();
    getNavigationView().setActiveItem(NAVIGATION_ITEM_MAP, true);
    getMapViewModel().addContextualSnippet(suggestion);
    searchForSuggestion(suggestion, suggestion.getPoint());
  }

  private void searchForSuggestion(@Nullable Suggestion suggestion, @Nullable ApiLocation ooiLocation) {

    // Null suggestions and the SEARCH, TOUR, REGION and COORDINATE types start no search here.
    if (suggestion == null
        || suggestion.getType() == Suggestion.Type.SEARCH
        || suggestion.getType() == Suggestion.Type.TOUR
        || suggestion.getType() == Suggestion.Type.REGION
        || suggestion.getType() == Suggestion.Type.COORDINATE) {
      return;
    }

    BoundingBox boundingBoxCenter = null;
    if (ooiLocation != null) {
      List<ApiLocation> center = Collections.singletonList(ooiLocation);
      // A one-point box widened by BOUNDING_BOX_PADDING around the suggestion's location; with no
      // location the search has no bounds.
      boundingBoxCenter = BoundingBox.builder().points(center).padding(BOUNDING_BOX_PADDING).build();
    }

    // Set before the search so onResult and computeBoundingBox treat the result as a suggestion
    // search.
    pendingAdditionalSearch = true;
    SnippetListFragment fragment = getListFragment();
    OoiDataSource dataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
    if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterQueryX filter = ((FilterDataSource) dataSource).getFilter();

      // Keeps only the current list's types; the suggestion title becomes the query and the
      // toolbar text is cleared.
      FilterQueryX filterQuery = FilterQueryX.builder()
          .types(filter.getTypes())
          .boundingBox(boundingBoxCenter)
          .query(suggestion.getTitle())
          .build();

      searchFilterWithQuery(filterQuery, false, getNavigationView().getCurrentNavigationItem());
    } else {
      FilterQueryX filterQuery = FilterQueryX.builder()
          .boundingBox(boundingBoxCenter)
          .query(suggestion.getTitle())
          .build();

      searchFilterWithQuery(filterQuery, false, getNavigationView().getCurrentNavigationItem());
    }
  }

  @Override
  public void onTypeAhead(SuggestFragment suggestFragment, boolean loading) {
    // Loading counts only while the suggestion panel is shown.
    loading &= !suggestFragment.isHidden();

    searchFragment.setProgressVisible(loading || shouldShowSearchButton());
  }

  private void searchFilter(FilterQueryX filter, String navigationItem) {
    // Keeps the filter's query as the toolbar text.
    searchFilterWithQuery(filter, true, navigationItem);
  }

  private void searchFilterWithQuery(FilterQueryX filter, boolean keepOldQuery, String navigationItem) {
    showResults(new FilterDataSource(filter), navigationItem);

    // With keepOldQuery false the toolbar text is emptied though the filter still carries the
    // query.
    searchFragment.setQueryText(keepOldQuery ? filter.getQuery() : "");
  }

  private void showResults(OoiDataSource dataSource, String navigationItem) {
    // Showing results needs a fragment transaction, so nothing happens when one cannot be
    // committed.
    if (!LocationConverter.canCommitTransaction(this)) {
      return;
    }

    searchFragment.collapseToolbar();
    SnippetListFragment snippetListFragment = getListFragment();
    // The first result list is added with a back-stack entry so back removes it; later searches
    // replace its data source arguments and reload it.
    if (snippetListFragment == null) {
      snippetListFragment = SnippetListFragment.newInstance().setDataSource(dataSource).build();
      snippetListFragment.setEnterTransition(new Fade());

      getChildFragmentManager().beginTransaction()
          .add(R.id.fragment_container_list, snippetListFragment, TAG_OOI_LIST_FRAGMENT)
          .addToBackStack(null)
          .commit();
    } else {
      snippetListFragment.getArguments().putAll(SnippetListFragment.newInstance().setDataSource(dataSource).toBundle());
      snippetListFragment.reloadData();
    }

    // Switches the navigation item only when it is not already active.
    if (!getNavigationView().isActive(navigationItem)) {
      getNavigationView().setActiveItem(navigationItem, true);
    }

    // Forces the split layout and refreshes the host so the buttons follow the new list.
    updateLayout(true);
    getNavigationHost().refresh();
  }

  @Override
  public void onMapItemSelected(@NonNull MapItemListener mapItemListener, @NonNull OoiSnippet ooiSnippet) {
    // Read from the view model when an item is selected or deselected and cleared on item change,
    // so these three listeners keep the flag in line with the contextual snippet.
    locationAvailable = getMapViewModel().hasContextualSnippet();

    super.onMapItemSelected(mapItemListener, ooiSnippet);
  }

  @Override
  public void onMapItemDeselected(@NonNull MapItemListener mapItemListener, @NonNull OoiSnippet ooiSnippet) {
    locationAvailable = getMapViewModel().hasContextualSnippet();

    super.onMapItemDeselected(mapItemListener, ooiSnippet);
  }

  @Override
  public void onMapItemChanged(@NonNull MapItemListener mapItemListener, @NonNull OoiSnippet ooiSnippet, boolean visibleOnMap) {
    locationAvailable = false;

    super.onMapItemChanged(mapItemListener, ooiSnippet, visibleOnMap);
  }

  /**
   * A label or icon id of 0 leaves that part out; icon buttons get 0.75dp vertical text padding,
   * text-only ones 2dp.
   */
  private CardTextView createButton(int labelStringId, int backgroundColorId, int textColorId, int iconId) {
    CardTextView button = new CardTextView(getContext());
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    if (labelStringId != 0) {
      button.setText(getString(labelStringId));
    }
    button.setCardBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColorId));
    button.setTextColor(ContextCompat.getColor(requireContext(), textColorId));
    button.setUseCompatPadding(true);
    button.setCardElevation(DisplayUtils.dpToPx(requireContext(), 4));
    button.setRadius(DisplayUtils.dpToPx(requireContext(), 16));
    if (iconId != 0) {
      button.setImageResource(iconId);
      button.setTextPadding(0,
          DisplayUtils.dpToPx(requireContext(), 0.75f),
          0,
          DisplayUtils.dpToPx(requireContext(), 0.75f));
    } else {
      button.setTextPadding(0,
          DisplayUtils.dpToPx(requireContext(), 2),
          0,
          DisplayUtils.dpToPx(requireContext(), 2));
    }

    // Buttons start invisible and not clickable. getMapUIConfiguration() decides when they are shown.
    button.setAlpha(0);
    button.setClickable(false);

    return button;
  }

  /**
   * Margins are read as left, top, right, bottom, so the array needs four entries.
   */
  private ViewGroup.MarginLayoutParams createMarginParams(int gravity, int[] margins) {
    CoordinatorLayout.LayoutParams marginParamsSearch = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    marginParamsSearch.gravity = gravity;
    marginParamsSearch.setMargins(margins[0], margins[1], margins[2], margins[3]);
    return marginParamsSearch;
  }

  @Override
  public void onClick(@NonNull AlertDialogFragment dialog, int whichButton) {
    super.onClick(dialog, whichButton);

    if ("reset_languages_dialog".equals(dialog.getTag())) {
      if (whichButton == DialogInterface.BUTTON_POSITIVE) {
        SnippetListFragment fragment = getListFragment();
        OoiDataSource dataSource = fragment != null ? SnippetListFragment.newInstance(fragment.getArguments()).getDataSource() : null;
        if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
          FilterQueryX filterWithoutLanguage = ((FilterDataSource) dataSource).getFilter().newBuilder()
              .fullyTranslatedLanguage(null)
              .build();

          searchFilterWithQuery(filterWithoutLanguage, true, getNavigationView().getCurrentNavigationItem());
        }
      }
      dialog.dismiss();
    }
  }

  @Override
  public void onUpdate(List<? extends GeoRegion> regions) {
    // Region results from the RegionsRequester arrive here.
    onRegionsLoaded(regions);
  }

  public void onRegionsLoaded(List<? extends GeoRegion> regions) {
    // Results that come in after detach, after state saving or without a host are ignored.
    if (isDetached() || isStateSaved() || getNavigationHost() == null) {
      return;
    }

    // Only the first region is kept; a null or empty list clears it, which hides the travel guide
    // button on the next refresh.
    if (regions != null && !regions.isEmpty()) {
      visibleRegion = regions.get(0);
    } else {
      visibleRegion = null;
    }

    getNavigationHost().refresh();
  }

  @Override
  public void onError() {
    // A failed region request clears the region, so the travel guide button hides on the refresh.
    if (isDetached() || isStateSaved() || getNavigationHost() == null) {
      return;
    }
    visibleRegion = null;
    getNavigationHost().refresh();
  }
}
