package com.zendelix.showcase.modules;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.ScreenUtils;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.ClusterSnippetDialog;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapItemListener;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.map.TrackingMode;
import com.zendelix.showcase.viewmodel.MapViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A module with a list side (split_screen_layout_start) and the map (behind
 * split_screen_layout_end). On a wide screen both show side by side (split screen); otherwise the
 * {@link NavigationView} switches between its items, the map item ({@link #MAP_TAG}) showing the
 * map and any other the list. While started the module hears the map's events.
 */
public class SplitScreenModuleFragment extends ModuleFragment implements MapFragment.MapFragmentListener,
    MapItemListener, MapSnippetFragment.Listener, SnippetListFragment.ItemInfoListener, AlertDialogFragment.Listener,
    Toolbar.OnMenuItemClickListener {

  public static final String MAP_TAG = "navigation_item_map";
  private static final String STATE_ACTIVE_TAG = "split_screen_active_tag";

  /** Told which item became active. */
  public interface OnActiveChangedListener {
    void onActiveChanged(String tag, boolean active);
  }

  /** An item of the navigation view: its title, icon and tag. */
  public static class NavigationItem {
    public final int titleRes;
    public final int iconRes;
    public final String tag;

    public NavigationItem(int titleRes, int iconRes, String tag) {
      this.titleRes = titleRes;
      this.iconRes = iconRes;
      this.tag = tag;
    }
  }

  /** Switches between the items; subclasses show the active one. */
  public abstract static class NavigationView {
    private final List<NavigationItem> items;
    private String activeTag;
    private SplitScreenModuleFragment owner;

    protected NavigationView(List<NavigationItem> items) {
      this.items = items;
    }

    protected NavigationView(NavigationItem... items) {
      this(Arrays.asList(items));
    }

    public List<NavigationItem> getItems() {
      return items;
    }

    public String getCurrentNavigationItem() {
      return activeTag;
    }

    public boolean isActive(String tag) {
      return tag != null && tag.equals(activeTag);
    }

    /** Makes the item with the tag active; with notify the module shows it and tells its listener. */
    public void setActiveItem(String tag, boolean notify) {
      for (NavigationItem item : items) {
        if (item != null && item.tag.equals(tag)) {
          activeTag = tag;
          activate(item);
          if (notify && owner != null) {
            owner.onActiveItemChanged(tag);
          }
          return;
        }
      }
    }

    /** The item after the active one (wrapping); the one a toggle switches to. */
    protected NavigationItem nextItem() {
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i) != null && items.get(i).tag.equals(activeTag)) {
          return items.get((i + 1) % items.size());
        }
      }
      return items.isEmpty() ? null : items.get(0);
    }

    protected void toggle() {
      NavigationItem next = nextItem();
      if (next != null) {
        setActiveItem(next.tag, true);
      }
    }

    public void activate(NavigationItem item) {
    }

    public void enableInteraction(boolean enabled) {
    }

    /** Both sides show at once: nothing to switch. */
    public void enableSplitScreen() {
      hide();
    }

    public void hide() {
    }
  }

  /** A floating button that shows the icon of the item it switches to. */
  public static class FabNavigationView extends NavigationView {
    @Nullable
    private final FloatingActionButton button;

    public FabNavigationView(@Nullable FloatingActionButton button, NavigationItem... items) {
      super(items);
      this.button = button;
      if (button != null) {
        button.setOnClickListener(v -> toggle());
      }
    }

    @Override
    public void activate(NavigationItem item) {
      NavigationItem next = nextItem();
      if (button != null && next != null) {
        button.setImageResource(next.iconRes);
        button.setContentDescription(button.getContext().getString(next.titleRes));
      }
    }

    @Override
    public void enableInteraction(boolean enabled) {
      if (button != null) {
        button.setEnabled(enabled);
      }
    }

    @Override
    public void hide() {
      if (button != null) {
        button.hide();
      }
    }
  }

  /** A card button that names the item it switches to. */
  public static class TabNavigationView extends NavigationView {
    private final CardTextView button;

    public TabNavigationView(CardTextView button, NavigationItem... items) {
      super(items);
      this.button = button;
      button.setOnClickListener(v -> toggle());
    }

    @Override
    public void activate(NavigationItem item) {
      NavigationItem next = nextItem();
      if (next != null) {
        button.setText(button.getContext().getString(next.titleRes));
        button.setImageResource(next.iconRes);
      }
    }

    @Override
    public void enableInteraction(boolean enabled) {
      button.setEnabled(enabled);
    }

    @Override
    public void hide() {
      button.setVisibility(View.GONE);
    }
  }

  private NavigationView navigationView;
  @Nullable
  private View listContainer;
  @Nullable
  private View contentView;
  @Nullable
  private OnActiveChangedListener onActiveChangedListener;

  /** Whether the module may split at all; the planner screens that only show the map return false. */
  protected boolean usesSplitScreen() {
    return true;
  }

  /** Whether the module lies over the bottom bar. */
  public boolean shouldOverlapBottomBar() {
    return false;
  }

  /** A screen wider than a phone in portrait (a tablet or landscape). */
  public boolean isWideLayout() {
    return !ScreenUtils.isCompactLayout(getContext());
  }

  /**
   * List and map side by side: a wide layout of a module that uses split screen, where the app
   * allows it (use_split_screen) or the developer settings force it; they can also suppress it.
   */
  public boolean isSplitScreen() {
    if (getContext() == null || !usesSplitScreen() || !isWideLayout()) {
      return false;
    }
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    if (preferences.getBoolean(getString(R.string.preference_key_app_developer_suppress_split_screen), false)) {
      return false;
    }
    return getResources().getBoolean(R.bool.use_split_screen)
        || preferences.getBoolean(getString(R.string.preference_key_app_developer_force_split_screen), false);
  }

  /** Map and list show together. */
  public boolean hasMultipleItems() {
    return isSplitScreen();
  }

  /** The navigation view of the module; overridden by modules with their own switch. */
  protected NavigationView createNavigationView() {
    return new NavigationView(new NavigationItem(R.string.map, 0, MAP_TAG)) {
    };
  }

  /** The item active when the module starts: the first item. */
  protected String getDefaultNavigationItemTag() {
    List<NavigationItem> items = navigationView != null ? navigationView.getItems() : null;
    return items != null && !items.isEmpty() && items.get(0) != null ? items.get(0).tag : MAP_TAG;
  }

  public NavigationView getNavigationView() {
    return navigationView;
  }

  public void setOnActiveChangedListener(@Nullable OnActiveChangedListener listener) {
    onActiveChangedListener = listener;
  }

  /** The view hidden while the map item is active (single view) and shown otherwise. */
  protected void setListContainer(@Nullable View listContainer) {
    this.listContainer = listContainer;
  }

  @Nullable
  protected View getContentView() {
    return contentView;
  }

  @Override
  protected void onViewAttached(View view) {
    super.onViewAttached(view);
    contentView = view;
  }

  public MapViewModel getMapViewModel() {
    return new ViewModelProvider(requireActivity()).get(MapViewModel.class);
  }

  public void setMapVisible(boolean visible) {
    if (getMapControl() != null) {
      getMapControl().setMapVisible(visible);
    }
  }

  protected boolean isFullscreen() {
    return getMapControl() != null && getMapControl().isFullscreen();
  }

  /** In split screen the map beside the list is shown. */
  protected void showSplitMap() {
    if (isSplitScreen()) {
      setMapVisible(true);
    }
  }

  /** Drops the map's selected (contextual) snippet, which the snippet actions work on. */
  protected void clearActionsState() {
    getMapViewModel().removeContextualSnippet();
  }

  /** Selects the snippet on the map, moving the map to it when [animated]. */
  protected void setSelectedSnippet(OoiSnippet snippet, boolean animated) {
    getMapViewModel().addContextualSnippet(snippet, animated);
  }

  /**
   * Hides a child shown on the back stack under the tag (popping up to it); one shown without an
   * entry is hidden directly.
   */
  protected void hideFragment(@Nullable Fragment fragment, String tag) {
    if (fragment == null || !LocationConverter.canCommitTransaction(this)) {
      return;
    }
    FragmentManager manager = getChildFragmentManager();
    for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
      if (tag.equals(manager.getBackStackEntryAt(i).getName())) {
        manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return;
      }
    }
    manager.beginTransaction().hide(fragment).commit();
  }

  /** Up: the child back stack first, then the module. */
  public void navigateUp() {
    if (getChildFragmentManager().getBackStackEntryCount() > 0) {
      getChildFragmentManager().popBackStack();
    } else {
      navigateBack();
    }
  }

  @Override
  protected void setupToolbar(Toolbar toolbar) {
    super.setupToolbar(toolbar);
    if (toolbar != null) {
      toolbar.setNavigationOnClickListener(v -> navigateUp());
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    navigationView = createNavigationView();
    navigationView.owner = this;

    View start = view.findViewById(R.id.split_screen_layout_start);
    if (start != null && isSplitScreen()) {
      ViewGroup.LayoutParams params = start.getLayoutParams();
      params.width = getResources().getDisplayMetrics().widthPixels * 2 / 5;
      start.setLayoutParams(params);
      navigationView.enableSplitScreen();
    }

    String tag = savedInstanceState != null ? savedInstanceState.getString(STATE_ACTIVE_TAG) : null;
    navigationView.setActiveItem(tag != null ? tag : getDefaultNavigationItemTag(), true);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (navigationView != null && navigationView.getCurrentNavigationItem() != null) {
      outState.putString(STATE_ACTIVE_TAG, navigationView.getCurrentNavigationItem());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (getMapControl() != null) {
      getMapControl().addMapLayer(this);
    }
  }

  @Override
  public void onStop() {
    if (getMapControl() != null) {
      getMapControl().removeMapLayer(this);
    }
    super.onStop();
  }

  private void onActiveItemChanged(String tag) {
    refreshAccessibility();
    if (onActiveChangedListener != null) {
      onActiveChangedListener.onActiveChanged(tag, true);
    }
    if (getNavigationHost() != null) {
      getNavigationHost().refresh();
    }
  }

  /**
   * Shows what the active item asks for: in split screen the map and the list, otherwise the map
   * or the list; the hidden list is taken out of accessibility.
   */
  public void refreshAccessibility() {
    boolean split = isSplitScreen();
    boolean mapActive = navigationView != null && navigationView.isActive(MAP_TAG);
    setMapVisible(split || mapActive);
    if (listContainer != null) {
      listContainer.setVisibility(split || !mapActive ? View.VISIBLE : View.GONE);
    }
    if (contentView != null) {
      contentView.setImportantForAccessibility(split || !mapActive
          ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
  }

  /** A new search starts: the selection of the last one is dropped. */
  protected void onSearchStarted() {
    clearActionsState();
  }

  /** The map switched between a light and a dark style. */
  protected void adaptUIToMapTheme(boolean isDarkMap) {
  }

  /** Returns true to veto dragging the marker of the snippet. */
  public boolean onGeoJsonMarkerWillDrag(MapFragment fragment, OoiSnippet snippet, LatLng from) {
    return true;
  }

  // SnippetListFragment.ItemInfoListener: a list entry opens its page.
  @Override
  public void onItemInfo(SnippetListFragment fragment, OoiSnippet snippet) {
    AppNavigationUtils.handleOoiSnippetClick(this, snippet, null);
  }

  // MapItemListener, MapSnippetFragment.Listener: the map's selection changes the map's state.
  @Override
  public void onMapItemSelected(MapItemListener source, OoiSnippet ooi) {
    refreshNavigation();
  }

  @Override
  public void onMapItemDeselected(MapItemListener source, OoiSnippet deselected) {
    refreshNavigation();
  }

  @Override
  public void onMapItemChanged(MapItemListener source, OoiSnippet oldSelection, boolean selectionChanged) {
    refreshNavigation();
  }

  @Override
  public void onMapSnippetChanged(MapSnippetFragment fragment, OoiSnippet snippet) {
    refreshNavigation();
  }

  @Override
  public void onMapSnippetClosed(MapSnippetFragment fragment, OoiSnippet snippet, boolean closedByTap) {
    refreshNavigation();
    // a tap on the card opens the object's page, as a list entry does
    if (closedByTap) {
      AppNavigationUtils.handleOoiSnippetClick(this, snippet, null);
    }
  }

  private void refreshNavigation() {
    if (getNavigationHost() != null) {
      getNavigationHost().refresh();
    }
  }

  // AlertDialogFragment.Listener: a dialog the module does not know is only closed.
  @Override
  public void onClick(@NonNull AlertDialogFragment dialog, int which) {
    dialog.dismiss();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    return false;
  }

  // MapFragment.MapFragmentListener: nothing by default.
  @Override
  public void onMapEvent(MapFragment mapFragment, MapFragment.MapFragmentEvent event) {
  }

  @Override
  public void onMapLayerChanged(MapFragment mapFragment, TrackingMode trackingMode) {
  }

  @Override
  public void onMarkerClicked(MapFragment mapFragment, String refId, Marker marker) {
  }

  @Override
  public View getMarkerInfoView(MapFragment mapFragment, String refId, Marker marker) {
    return null;
  }

  @Override
  public void onMarkerInfoWindowClicked(MapFragment mapFragment, String refId, Marker marker) {
  }

  @Override
  public void onMarkerInfoWindowLongClicked(MapFragment mapFragment, String refId, Marker marker) {
  }

  @Override
  public void onLocationChanged(MapFragment mapFragment, Location location) {
  }

  /** A snippet tapped on the map becomes the selected one and shows on its card, where the layout has room for it. */
  @Override
  public void onSnippetClicked(MapFragment mapFragment, OoiSnippet snippet) {
    setSelectedSnippet(snippet, true);
    if (getView() != null && getView().findViewById(R.id.fragment_container_map_snippet) != null && LocationConverter.canCommitTransaction(this)) {
      MapSnippetFragment card = (MapSnippetFragment) getChildFragmentManager().findFragmentByTag("map_snippet");
      if (card == null) {
        card = MapSnippetFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.fragment_container_map_snippet, card, "map_snippet").commitNow();
      }
      card.showSnippet(snippet);
    }
  }

  @Override
  public boolean onMapLongPressed(MapFragment mapFragment, LatLng latLng) {
    return false;
  }

  @Override
  public boolean onSnippetLongPressed(MapFragment mapFragment, OoiSnippet snippet, LatLng latLng) {
    return false;
  }

  @Override
  public void onSnippetDragged(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to) {
  }

  @Override
  public void onSegmentClicked(MapFragment mapFragment, Segment segment, LatLng latLng) {
  }

  /** A cluster tapped on the map lists its snippets in a bottom sheet. */
  @Override
  public void onSnippetsClicked(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> snippets) {
    List<String> ids = new ArrayList<>();
    for (OoiSnippet snippet : snippets) {
      ids.add(snippet.getId());
    }
    showDialog(ClusterSnippetDialog.newInstance(SnippetListFragment.newInstance().setDataSourceFromList(ids)), "cluster_snippets");
  }

  @Override
  public View getSnippetInfoView(MapFragment mapFragment, OoiSnippet snippet) {
    return null;
  }

  @Override
  public void onSnippetInfoClicked(MapFragment mapFragment, OoiSnippet snippet) {
  }

  @Override
  public void onSegmentLongClicked(MapFragment mapFragment, Segment segment, LatLng latLng) {
  }

  @Override
  public void onSnippetsLongClicked(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> snippets) {
  }

  @Override
  public void onSnippetInfoLongClicked(MapFragment mapFragment, OoiSnippet snippet) {
  }

  @Override
  public void onSnippetInfoWindowClosed(MapFragment mapFragment, OoiSnippet snippet) {
  }

  /** The map reports whether its style is dark. */
  @Override
  public void onOfflineAvailabilityChanged(MapFragment mapFragment, boolean dark) {
    adaptUIToMapTheme(dark);
  }
}
