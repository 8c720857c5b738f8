package com.zendelix.showcase.modules;

import android.graphics.Typeface;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment.SnippetListBuilder;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.mapdata.PagerData;
import com.zendelix.showcase.framework.BackStackChangeListener;
import com.zendelix.showcase.framework.ViewUtils;
import com.zendelix.showcase.framework.animation.ScaleBehavior;
import com.zendelix.showcase.framework.animation.Transitions;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapItemListener;
import com.zendelix.showcase.map.SpeedDialConfig;
import com.zendelix.showcase.map.geojson.MapFeatureFactory;
import com.zendelix.showcase.search.filter.FilterController;
import com.zendelix.showcase.search.filter.SearchFilter;
import com.zendelix.showcase.search.filter.SearchFilterFragment;
import com.zendelix.showcase.search.filter.SuggestionFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Module for a map and list that can be switched with a button.
 */
public class MapListModuleFragment extends SplitScreenModuleFragment implements
                                                                     SnippetListFragment.ResultListener2,
                                                                     FilterModuleFragment.FilterQueryListener,
                                                                     SearchFilterFragment.Listener {

  /**
   * Constants are stored in argument bundles by ordinal, so reordering or removing them changes
   * which tab a saved bundle restores. Each mTag must equal a tag given to a TabItem in
   * createTabs.
   */
  public enum NavigationItem {
    MAP("navigation_item_map"),
    LIST("item_list");

    public final String mTag;

    NavigationItem(String tag) {
      mTag = tag;
    }
  }

  private CardTextView mapListSwitch;
  private AppBarLayout listContainer;

  /**
   * Creates a new module fragment with the given title and snippet list
   * configuration.
   *
   * @param title       The title of this module
   * @param builder the configuration of the snippet list
   * @return A new instance of the given class
   */
  public static MapListModuleFragment newInstance(String title, SnippetListBuilder builder) {
    return newInstance(title, false, builder);
  }

  /**
   * Creates a new module fragment with the given title, toolbar menu and
   * snippet list configuration.
   *
   * @param title       The title of this module
   * @param toolbarMenuId The resource ID of the menu for this module
   * @param builder the configuration of the snippet list
   * @return A new instance of the given class
   */
  public static MapListModuleFragment newInstance(String title, int toolbarMenuId, SnippetListBuilder builder) {
    return newInstance(title, false, toolbarMenuId, builder);
  }

  /**
   * Creates a new module fragment with the given title and snippet list
   * configuration. If desired, the filter panel will be enabled.
   *
   * @param title             The title of this module
   * @param enableFilterPanel Indicator whether to enable the filter panel
   * @param builder       The configuration of the snippet list
   * @return A new instance of the given class
   */
  public static MapListModuleFragment newInstance(String title, boolean enableFilterPanel, SnippetListBuilder builder) {
    // The null resolves to the NavigationItem[] overload, so no tab order is stored and the
    // default order applies.
    return newInstance(title, enableFilterPanel, null, builder);
  }

  /**
   * Creates a new module fragment with the given title, toolbar menu and
   * snippet list configuration. If desired, the filter panel will be enabled.
   *
   * @param title             The title of this module
   * @param enableFilterPanel Indicator whether to enable the filter panel
   * @param toolbarMenuId The resource ID of the menu for this module
   * @param builder       The configuration of the snippet list
   * @return A new instance of the given class
   */
  public static MapListModuleFragment newInstance(
      String title, boolean enableFilterPanel, int toolbarMenuId, SnippetListBuilder builder) {
    return newInstance(title, enableFilterPanel, toolbarMenuId, null, builder);
  }

  /**
   * Creates a new module fragment with the given title and snippet list
   * configuration. If desired, the filter panel will be enabled. <br>
   * Use this method if you want to control the order of the tabs of the
   * navigation view.
   *
   * @param title             The title of this module
   * @param builder       The configuration of the snippet list
   * @param enableFilterPanel Indicator whether to enable the filter panel
   * @param navigationItems   The navigationItems for the order of the tabs of
   *                          the navigation view
   * @return A new instance of the given class
   */
  public static MapListModuleFragment newInstance(
      String title, boolean enableFilterPanel, NavigationItem[] navigationItems, SnippetListBuilder builder) {
    // A menu id of 0 is stored when no toolbar menu is given.
    return newInstance(title, enableFilterPanel, 0, navigationItems, builder);
  }

  /**
   * Creates a new module fragment with the given title, toolbar menu and
   * snippet list configuration. If desired, the filter panel will be enabled. <br>
   * Use this method if you want to control the order of the tabs of the
   * navigation view.
   *
   * @param title             The title of this module
   * @param builder       The configuration of the snippet list
   * @param enableFilterPanel Indicator whether to enable the filter panel
   * @param toolbarMenuId The resource ID of the menu for this module
   * @param navigationItems   The navigationItems for the order of the tabs of
   *                          the navigation view
   * @return A new instance of the given class
   */
  public static MapListModuleFragment newInstance(
      String title, boolean enableFilterPanel, int toolbarMenuId, NavigationItem[] navigationItems, SnippetListBuilder builder) {
    MapListModuleFragment fragment = new MapListModuleFragment();

    fragment.setArguments(createArguments(title, enableFilterPanel, toolbarMenuId, navigationItems, builder));

    return fragment;
  }

  protected static Bundle createArguments(
      String title, boolean enableFilterPanel, int toolbarMenuId, NavigationItem[] navigationItems, SnippetListBuilder builder) {
    // The builder's bundle is the base, so its keys are kept and the module keys below overwrite
    // any of the same name.
    Bundle bundle = (builder != null) ? builder.toBundle() : new Bundle();
    bundle.putString("module_title", title);
    bundle.putBoolean("argument_enable_filter_panel", enableFilterPanel);
    bundle.putInt("module_toolbar_menu_id", toolbarMenuId);
    putNavigationItems(bundle, "navigation_view_items", navigationItems);
    return bundle;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_map_list_module, inflater, container);
    listContainer = layoutHolder.findView(R.id.app_bar_start);
    Toolbar toolbar = listContainer.findViewById(R.id.toolbar);
    setupToolbar(toolbar);

    mapListSwitch = layoutHolder.findView(R.id.map_list_switch);
    mapListSwitch.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

    setOnActiveChangedListener(this::updateNavigation);
    // Listens for the back-stack entry named "filter_module_fragment" pushed by showFilterModule.
    getChildFragmentManager().addOnBackStackChangedListener(new BackStackChangeListener(this) {
      @Override
      protected void onBackStackChanged(String name, String previousName, int count, int previousCount) {
        updateLayout(true);
        getNavigationHost().refresh();
        // Once the back stack is empty and there is no list, the map is cleared, the app bar is
        // pinned and the filter panel is removed with a fade.
        if (count == 0 && !hasListFragment()) {
          getMapViewModel().clearMap();
          animateAppBarChildren(false);
          SearchFilterFragment fragment = getFilterPanelFragment();
          if (fragment != null && LocationConverter.canCommitTransaction(MapListModuleFragment.this)) {
            fragment.setExitTransition(new Fade());
            getChildFragmentManager().beginTransaction()
                .remove(fragment)
                .commit();
          }
        }
        refreshAccessibility();
      }
    }.observeTag("filter_module_fragment"));

    // A list fragment restored with the child fragment manager is reused; a new one is added only
    // when none exists and the arguments yield a data source.
    if (!hasListFragment() && LocationConverter.canCommitTransaction(this)) {
      SnippetListBuilder builder = SnippetListFragment.newInstance(getArguments());
      if (builder.getDataSource() != null) {
        getChildFragmentManager().beginTransaction()
            .replace(R.id.fragment_container_list, builder.build(), "ooi_list_fragment")
            .commitNow();
      }
    }

    onViewAttached(layoutHolder.findView(R.id.fragment_container_list));

    return layoutHolder.getContainerView();
  }

  private void updateNavigation(String tag, boolean selected) {
    updateLayout(selected);
  }

  @Override
  public boolean onBackPressed() {
    NavigationItem[] navigationItems = getNavigationItems();
    // Back returns to the first tab before leaving the module, but only while switching is
    // possible and another tab is selected. The press is consumed in that case.
    if (canShowMapAndList() && navigationItems.length >= 2 && !getNavigationView()
        .getCurrentNavigationItem()
        .equals(navigationItems[0].mTag)) {
      getNavigationView().setActiveItem(navigationItems[0].mTag, true);
      return true;
    }

    return super.onBackPressed();
  }

  @Override
  public void refreshAccessibility() {
    // While the filter module is open, the map is hidden and the list views are excluded from
    // accessibility.
    Fragment filterFragment = getChildFragmentManager().findFragmentByTag("filter_module_fragment");
    if (filterFragment == null) {
      super.refreshAccessibility();
      setListImportantForAccessibility(true);
    } else {
      setMapVisible(false);
      setListImportantForAccessibility(false);
    }
  }

  protected void setListImportantForAccessibility(boolean enable) {
    // NO_HIDE_DESCENDANTS hides the whole subtree, not just the container view.
    int importantForAccessibility = enable
        ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
        : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
    Fragment fragment = getFilterPanelFragment();
    if (fragment != null && fragment.getView() != null) {
      fragment.getView().setImportantForAccessibility(importantForAccessibility);
    }
    fragment = getChildFragmentManager().findFragmentByTag("ooi_list_fragment");
    if (fragment != null && fragment.getView() != null) {
      fragment.getView().setImportantForAccessibility(importantForAccessibility);
    }
    if (mapListSwitch != null) {
      mapListSwitch.setImportantForAccessibility(importantForAccessibility);
    }
  }

  @Override
  protected NavigationView createNavigationView() {
    SplitScreenModuleFragment.NavigationItem list = new SplitScreenModuleFragment.NavigationItem(R.string.list, R.drawable.ic_menu_list_white_24dp, "item_list");
    SplitScreenModuleFragment.NavigationItem map = new SplitScreenModuleFragment.NavigationItem(R.string.map, R.drawable.ic_map_white_24dp, "navigation_item_map");
    return new TabNavigationView(mapListSwitch, list, map);
  }

  protected NavigationItem[] getNavigationItems() {
    List<NavigationItem> navigationItems = getNavigationItems(getArguments(), "navigation_view_items");
    if (navigationItems != null && !navigationItems.isEmpty()) {
      return navigationItems.toArray(new NavigationItem[0]);
    }
    // Default order when no items were passed: the list tab first, so it is the initial tab and
    // the target of back presses.
    return new NavigationItem[] { NavigationItem.LIST, NavigationItem.MAP };
  }

  @Override
  protected String getDefaultNavigationItemTag() {
    // The first configured item always decides the starting tab.
    return getNavigationItems()[0].mTag;
  }

  @Override
  public boolean hasMultipleItems() {
    // Even when the base class allows several items, a single configured tab means only one view
    // is shown.
    return super.hasMultipleItems() && getNavigationItems().length > 1;
  }

  protected boolean canShowMapAndList() {
    // Switching needs a non-empty list, a map that is not fullscreen, no split screen and at least
    // two tabs.
    return hasListFragment() && !getMapControl().isFullscreen() &&
           getListFragment().hasItems() && !isSplitScreen() && getNavigationItems().length > 1;
  }

  /**
   * Shows or hides the list and the map depending on whether both fit side by
   * side and which tab is selected.
   */
  protected void updateLayout(boolean animated) {
    boolean showMultipleItems = hasMultipleItems();

    // Map and list shown together: the list filter is on and the list is always visible. The
    // content is offset by the bottom padding unless the map is fullscreen or there is no list.
    if (showMultipleItems) {
      setListFilterEnabled(true);
      showOrHideListFragment(true, animated);
      animateAppBarChildren(false);
      View view = getContentView();
      if (view != null) {
        view.setTranslationY(getMapControl().isFullscreen() || !hasListFragment()
                ? 0 : MapItemListener.getBottomPadding(getContext()));
      }
    } else {
      // One view at a time: the selected tab decides whether the list or the map is shown, and the
      // content offset is reset to 0.
      setListFilterEnabled(false);
      if (hasListFragment()) {
        resetScaleBehavior();
        if (getNavigationView().isActive("item_list")) {
          showOrHideListFragment(true, animated);
          setMapVisible(false);
          // The app bar scrolls away only when the list has items, so an empty list keeps it
          // pinned.
          animateAppBarChildren(getListFragment().hasItems());
          // The switch gets state 2 when animated and 0 otherwise; it is enabled only if
          // canShowMapAndList() holds.
          mapListSwitch.setState(animated ? 2 : 0, canShowMapAndList());
          if (isSplitScreen()) {
            showSplitMap();
          }
        } else {
          showOrHideListFragment(false, animated);
          setMapVisible(true);
          animateAppBarChildren(false);
          mapListSwitch.setState(animated ? 2 : 0, canShowMapAndList());
        }
      } else {
        // Without a list fragment the switch is always disabled.
        mapListSwitch.setState(animated ? 2 : 0, false);
      }
      View view = getContentView();
      if (view != null) {
        view.setTranslationY(0);
      }
    }
  }

  private void setListFilterEnabled(boolean enabled) {
    SnippetListFragment fragment = getListFragment();
    if (fragment != null) {
      fragment.setItemSnapping(enabled);
    }
  }

  @Override
  public SpeedDialConfig getMapUIConfiguration() {
    SpeedDialConfig.Builder builder = super.getMapUIConfiguration().toBuilder()
        .setIconRes(0).setLabelRes(0)
        .setAutoCollapse(true)
        .setShowLabels(false)
        .setScrimEnabled(true);

    if (hasMultipleItems()) {
      boolean fullscreen = getMapControl().isFullscreen();
      builder
          .setPaddingEnd(isSplitScreen() ? 0 : builder.getPaddingEnd())
          .setOverlay(!(isSplitScreen() && !fullscreen))
          .setPaddingTop(fullscreen ? 0 : builder.getPaddingTop());
    }

    return builder.build();
  }

  private void animateAppBarChildren(boolean scrollable) {
    for (int i = 0; i < listContainer.getChildCount(); i++) {
      // Scroll flags 21 are applied when the app bar may scroll away; 0 keeps every child pinned.
      ViewUtils.setScrollFlags(listContainer.getChildAt(i), scrollable ? 21 : 0);
    }
  }

  private void resetScaleBehavior() {
    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mapListSwitch.getLayoutParams();
    if (layoutParams != null) {
      ScaleBehavior behavior = (ScaleBehavior) layoutParams.getBehavior();
      if (behavior != null) {
        // Rebinds the behavior to the switch each time the layout becomes single-view.
        behavior.setTarget(mapListSwitch);
      }
    }
  }

  @Override
  public void onResult(SnippetListFragment fragment, PagerData<OoiSnippet> result) {
    // The map is updated with every result page. An empty result gives a null bounding box.
    getMapViewModel().setSnippetData(result.getAllElements(), computeBoundingBox(result));
    // if the filterPanel is enabled
    if (getArguments() != null && getArguments().getBoolean("argument_enable_filter_panel", false)) {
      SearchFilterFragment filterPanelFragment = getFilterPanelFragment();
      // The filter panel is created once. Later results only refresh its suggestions.
      if (filterPanelFragment == null) {
        SnippetListBuilder builder = SnippetListFragment.newInstance(fragment.getArguments());
        OoiDataSource dataSource = builder.getDataSource();
        // if the filter panel is not present and the data source is a filter
        if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
          // A FILTER data source gets a panel titled with the best-results string.
          filterPanelFragment = SearchFilterFragment.newInstance(false, getString(R.string.best_results));
        }
        // no filter panel present and results available
        else if (dataSource != null && result.getAllElements().size() > 0) {
          // Other sources get a panel only when there are results, so an empty result leaves no
          // panel and retries on the next result.
          filterPanelFragment = SearchFilterFragment.newInstance(true, null);
        }
        if (filterPanelFragment != null && LocationConverter.canCommitTransaction(this)) {
          filterPanelFragment.setEnterTransition(new Fade());
          getChildFragmentManager().beginTransaction()
              .add(R.id.fragment_container_app_bar_start,
                  filterPanelFragment, "filter_panel_fragment")
              .commit();
        }
      }
      if (filterPanelFragment != null) {
        SnippetListBuilder builder = SnippetListFragment.newInstance(fragment.getArguments());
        OoiDataSource dataSource = builder.getDataSource();
        filterPanelFragment.setSuggestions(dataSource, result);
      }
    }
    getNavigationHost().refresh();
    updateLayout(true);
    refreshAccessibility();
  }

  protected BoundingBox computeBoundingBox(PagerData<OoiSnippet> result) {
    List<OoiSnippet> snippets = result.getAllElements();
    // Null for an empty list, because there is nothing to frame.
    return (snippets.isEmpty()) ? null : MapFeatureFactory.boundingBoxOf(snippets);
  }

  private SearchFilterFragment getFilterPanelFragment() {
    // Returns null once state is saved or the fragment is detached, so callers skip fragment
    // transactions at those times.
    if (!isStateSaved() && !isDetached()) {
      return (SearchFilterFragment) getChildFragmentManager().findFragmentByTag("filter_panel_fragment");
    }
    return null;
  }

  // While map and list are shown together, a snippet is selected on the map instead of being opened.
  @Override
  public void onItemInfo(SnippetListFragment fragment, OoiSnippet snippet) {
    if (!hasMultipleItems() || fragment.allowsClick(snippet)) {
      super.onItemInfo(fragment, snippet);
    } else {
      fragment.allowsLongClick(snippet);
      setSelectedSnippet(snippet, true);
    }
  }

  @Override
  public void onMapEvent(MapFragment map, MapFragment.MapFragmentEvent event) {
    super.onMapEvent(map, event);
    switch (event) {
      case FULLSCREEN_ENABLED:
      case FULLSCREEN_DISABLED:
      case DOWNLOAD_SHOW:
      case DOWNLOAD_HIDE:
        updateLayout(true);
        break;
      default:
        // ignore other events
        break;
    }
  }

  /**
   * May return null if there is none, or this fragment is detached or its state is saved
   *
   * @return the found fragment or null
   */
  protected SnippetListFragment getListFragment() {
    if (isDetached() || isStateSaved()) {
      return null;
    }
    return (SnippetListFragment) getChildFragmentManager().findFragmentByTag("ooi_list_fragment");
  }

  private void showOrHideListFragment(boolean show, boolean animated) {
    if (!LocationConverter.canCommitTransaction(this)) {
      return;
    }
    SnippetListFragment fragment = getListFragment();
    if (fragment != null && !fragment.isDetached() && !fragment.isStateSaved()) {
      // Already visible: no transaction is made, so no fade is replayed.
      if (show && fragment.isVisible()) {
        return;
      }
      // Transitions are cleared when not animated, so a fade from an earlier call is not reused.
      fragment.setEnterTransition(animated ? new Fade() : null);
      fragment.setExitTransition(animated ? new Fade() : null);
      if (show) {
        getChildFragmentManager().beginTransaction().show(fragment).commit();
      } else {
        getChildFragmentManager().beginTransaction().hide(fragment).commit();
      }
    }
  }

  protected boolean hasListFragment() {
    return getListFragment() != null;
  }

  @Override
  public void onMapItemSelected(MapItemListener source, OoiSnippet ooi) {
    super.onMapItemSelected(source, ooi);
    updateLayout(true);
    // mirror the selection in the list
    if (hasMultipleItems()) {
      SnippetListFragment fragment = getListFragment();
      if (fragment != null) {
        fragment.allowsLongClick(ooi);
      }
    }
  }

  @Override
  public void onMapItemDeselected(MapItemListener source, OoiSnippet deselected) {
    super.onMapItemDeselected(source, deselected);
  }

  @Override
  public void onMapItemChanged(MapItemListener source, OoiSnippet oldSelection, boolean selectionChanged) {
    super.onMapItemChanged(source, oldSelection, selectionChanged);
    updateLayout(true);
    if (hasMultipleItems()) {
      SnippetListFragment fragment = getListFragment();
      if (fragment != null) {
        // Null clears the list's mirrored selection after the map selection changed.
        fragment.allowsLongClick((OoiSnippet) null);
      }
    }
  }

  public void showFilterModule() {
    if (!LocationConverter.canCommitTransaction(this)) {
      return;
    }
    SnippetListFragment fragment = getListFragment();
    OoiDataSource dataSource = null;
    if (fragment != null) {
      SnippetListBuilder builder = SnippetListFragment.newInstance(fragment.getArguments());
      dataSource = builder.getDataSource();
    }
    // The filter module is opened only for FILTER data sources; other sources ignore the request.
    if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER) {
      FilterModuleFragment subfragment = FilterModuleFragment
          .newInstance((FilterDataSource) dataSource);
      subfragment.setEnterTransition(Transitions.createTransition(requireContext(), Gravity.END));
      getChildFragmentManager().beginTransaction()
          .add(R.id.fragment_container_sub_module_start, subfragment, "filter_module_fragment")
          .addToBackStack("filter_module_fragment")
          .commit();
    }
  }

  @Override
  public void onFilterSuggestion(SearchFilter searchFilter) {
    SnippetListFragment listFragment = getListFragment();
    if (listFragment != null && listFragment.getArguments() != null) {
      SnippetListBuilder builder = SnippetListFragment.newInstance(getListFragment().getArguments());
      OoiDataSource dataSource = searchFilter.resolveDataSource(builder.getDataSource());
      // Only a single active REGIONS parameter from a suggestion filter takes the bounding-box
      // path below; anything else reloads right away.
      if (dataSource.getType() == OoiDataSource.SnippetDataSourceType.FILTER
          && dataSource instanceof FilterDataSource && !searchFilter.isEmpty()
          && searchFilter instanceof SuggestionFilter) {
        FilterQueryX filterQuery = ((FilterDataSource) dataSource).getFilter();

        FilterSuggestion suggestion = ((SuggestionFilter) searchFilter).getSuggestion();
        if (suggestion != null && suggestion.isActive() && suggestion.getParameters()
            .size() == 1 && ((Parameter) suggestion.getParameters()
            .get(0))
            .getName()
            .equals(FilterQuery.ParameterName.REGIONS.mRawValue)) {
          // a region suggestion is applied as the current map bounding box
          requestMapResult(
              (mapBoxController) -> applyBoundingBoxFilter(filterQuery, listFragment, builder, mapBoxController));
          return;
        }
      }

      // putAll merges into the existing arguments, so list settings outside the data source are
      // kept.
      listFragment.getArguments().putAll(builder.setDataSource(dataSource).toBundle());
      listFragment.reloadData();
      updateLayout(true);
      getNavigationHost().refresh();
    }
  }

  private void applyBoundingBoxFilter(
      FilterQueryX filterQuery,
      SnippetListFragment fragment,
      SnippetListBuilder builder,
      MapBoxFragment.MapBoxController mapBox) {
    FilterQueryX updatedFilterQuery = filterQuery.newBuilder()
        .boundingBox(mapBox.getVisibleBounds())
        .build();
    // The region is replaced by the current visible map bounding box.
    fragment.getArguments().putAll(builder.setDataSourceFromFilter(updatedFilterQuery).toBundle());
    fragment.reloadData();
    updateLayout(true);
    getNavigationHost().refresh();
  }

  @Override
  public void onFilterQueryChanged(FilterModuleFragment fragment, FilterQueryX filterQuery) {
    // When only one view is shown, the filter module is closed (hideFragment), and the list and
    // map are made visible and accessible again.
    if (!hasMultipleItems()) {
      hideFragment(fragment, "filter_module_fragment");
      setListImportantForAccessibility(true);
      setMapVisible(true);
    }
    SnippetListFragment listFragment = getListFragment();
    if (listFragment != null) {
      SearchFilterFragment filterPanelFragment = getFilterPanelFragment();
      if (filterPanelFragment != null) {
        FilterController filterController = filterPanelFragment.getController();
        if (filterController != null) {
          // Panel selections are cleared so they do not stay on top of the new query.
          filterController.clear();
        }
      }

      SnippetListBuilder builder = SnippetListFragment.newInstance(getListFragment().getArguments());
      listFragment.getArguments().putAll(builder.setDataSourceFromFilter(filterQuery).toBundle());
      listFragment.reloadData();
      updateLayout(true);
      getNavigationHost().refresh();
    }
  }

  public static Bundle putNavigationItems(
      Bundle bundle,
      String bundleKey,
      Collection<NavigationItem> navigationItems) {
    return putNavigationItems(bundle, bundleKey, navigationItems == null ? null : navigationItems.toArray(new NavigationItem[0]));
  }

  public static Bundle putNavigationItems(
      Bundle bundle,
      String bundleKey,
      NavigationItem[] navigationItems) {
    // A null or empty array writes nothing, so the key stays absent and getNavigationItems() falls
    // back to LIST then MAP. An existing value under the key is then left unchanged.
    if (navigationItems != null && navigationItems.length > 0) {
      int[] ordinals = new int[navigationItems.length];
      for (int i = 0; i < navigationItems.length; i++) {
        ordinals[i] = navigationItems[i].ordinal();
      }

      bundle.putIntArray(bundleKey, ordinals);
    }
    return bundle;
  }

  public static List<NavigationItem> getNavigationItems(Bundle bundle, String bundleKey) {
    int[] ordinals = bundle != null ? bundle.getIntArray(bundleKey) : null;
    if (ordinals != null && ordinals.length > 0) {

      NavigationItem[] navigationItems = new NavigationItem[ordinals.length];
      for (int i = 0; i < ordinals.length; i++) {
        // An ordinal outside the current enum range throws ArrayIndexOutOfBoundsException. Bundles
        // must be written by putNavigationItems with the same enum.
        navigationItems[i] = NavigationItem.values()[ordinals[i]];
      }
      // The returned list has a fixed size and cannot be added to or removed from.
      return Arrays.asList(navigationItems);
    }
    // Null covers a null bundle, a missing key and an empty array alike.
    return null;
  }

  protected boolean hasToolbar() {
    return true;
  }
}
