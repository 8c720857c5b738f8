/*
 * Base for app modules: onCreate reads the title and the bottom-bar flag from the arguments, and
 * the toolbar's navigation icon shows a drawer menu only while the module is a bottom-bar item
 * with an empty child back stack, refreshed by a back-stack listener. Up navigation first pops the
 * child back stack, then opens the drawer or calls navigateBack, which picks the host exit, the
 * fragment navigator or the bound BackPressListener by the id of the view's parent container. Map
 * access goes through the bound MapControl, and fullscreen callbacks post to the handler to add or
 * pop a MapVisibilityFragment on the child back stack.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.showcase.barrier.OAFragment;
import com.zendelix.showcase.framework.BaseFragment.BackPressListener;
import com.zendelix.showcase.framework.BaseFragment.FragmentBinding;
import com.zendelix.showcase.framework.BaseFragment.FragmentBinding.BindingScope;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;
import com.zendelix.showcase.framework.navigation.NavigationInsets;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.map.MapBoxFragment.MapBoxController;
import com.zendelix.showcase.map.MapFragment.MapFragmentFullscreenListener;
import com.zendelix.showcase.map.MapFragment.MapFragmentListener;
import com.zendelix.showcase.map.MapVisibilityFragment;
import com.zendelix.showcase.map.SpeedDialConfig;

/**
 * A base fragment for modules.
 */

public class ModuleFragment extends OAFragment implements BackPressListener, MapFragmentFullscreenListener {

  /**
   * Host navigation: exit ends a bottom-bar root that navigates back from the main container,
   * openDrawer serves the root's menu icon, and getNavigationInsets supplies the bottom padding.
   */
  public interface NavigationHost {

    void exit();

    NavigationInsets getNavigationInsets();

    /** Re-reads the current module's map and toolbar state. */
    void refresh();

    void openDrawer();
  }

  public interface MapControl {

    void fetchMapBox(ResultListener<MapBoxController> mapBoxResultListener);

    void addMapLayer(MapFragmentListener mapFragmentListener);

    void setMapVisible(boolean visible);

    boolean isFullscreen();

    void removeMapLayer(MapFragmentListener mapFragmentListener);

    void setMapScrollable(boolean scrollable);

    boolean isMapReady();
  }

  /**
   * Never assigned in this class; filled through the binding annotation, and callers here check it
   * for null before use.
   */
  @FragmentBinding(required = true, scope = BindingScope.ACTIVITY)
  private NavigationHost navigationHost;

  @FragmentBinding(required = true, scope = BindingScope.ACTIVITY)
  private MapControl mapControl;

  /**
   * Optional; navigateBack uses it only when the view sits in neither the main nor the overlay
   * container.
   */
  @FragmentBinding
  private BackPressListener backPressListener;

  private String title;

  private boolean bottomBarItem;

  /**
   * Null until setupToolbar; title and icon updates are skipped while it is null.
   */
  private Toolbar toolbar;

  /**
   * False from onCreate until onViewAttached sets it.
   */
  private boolean viewReady;
  private Handler handler;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A no-argument Handler uses the calling thread's Looper; onCreate runs on the main thread, so
    // posted work runs there too.
    handler = new Handler();

    Bundle args = getArguments();
    if (args != null) {
      bottomBarItem = args.getBoolean("module_is_bottom_bar_item", false);
      // A resource id wins over a plain string: SelectionModuleFragment stores
      // R.string.selection's id when it has no title, otherwise the "module_title" string.
      int titleId = args.getInt("module_title_id", -1);
      if (titleId != -1) {
        title = requireContext().getString(titleId);
      } else {
        title = args.getString("module_title", "");
      }
    } else {
      bottomBarItem = false;
      title = "";
    }

    viewReady = false;

    // Keeps the icon in step with the child back stack: the first pushed entry turns the menu icon
    // of a bottom-bar item into a back arrow, and popping the last turns it back.
    getChildFragmentManager().addOnBackStackChangedListener(this::updateToolbarNavigation);
  }

  private void updateToolbarNavigation() {
    if (toolbar != null) {
      toolbar.setNavigationIcon(isBottomBarRoot() ? R.drawable.ic_menu_24dp : R.drawable.ic_arrow_back_24dp);
      toolbar.setNavigationContentDescription(isBottomBarRoot() ? R.string.accessibility_menu : R.string.back);
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Only a view in the main container fits system windows; insets are re-requested only when the
    // flag actually changes.
    if (view.getFitsSystemWindows() != isInMainContainer()) {
      view.setFitsSystemWindows(isInMainContainer());
      view.requestApplyInsets();
    }
  }

  protected void onViewAttached(View view) {
    viewReady = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The bundle is removed once consumed, so a later onResume does not hand it to
    // consumeIntentData again.
    Bundle modData = getArguments() != null ? getArguments().getBundle("intent_data") : null;
    if (modData != null && consumeIntentData(modData)) {
      // remove consumed data so that it is not handled again
      if (getArguments() != null) {
        getArguments().remove("intent_data");
      }
    }

    if (isInMainContainer()) {
      // Posted rather than run at once; pending posts are dropped in onDestroy.
      handler.post(() -> applyNavigationPadding());
    }
  }

  /**
   * Override to disable the bottom navigation padding.
   *
   * @return boolean
   */
  protected boolean isPaddingDisabled() {
    return false;
  }

  /**
   * Apply padding.
   */
  protected void applyNavigationPadding() {
    if (getNavigationHost() == null) {
      return;
    }

    NavigationInsets navInsets = getNavigationHost().getNavigationInsets();
    // Only the bottom padding is replaced; the other three sides keep their current values.
    if (navInsets.enabled && getView() != null && !isPaddingDisabled()) {
      View view = getView();
      view.setPadding(
          view.getPaddingStart(),
          view.getPaddingTop(),
          view.getPaddingEnd(),
          navInsets.bottomPadding);
    }
  }

  /**
   * Handles the "intent_data" bundle of the arguments.
   *
   * @return true if consumed (it is then removed from the arguments), false if not consumed (default)
   */
  public boolean consumeIntentData(@NonNull Bundle data) {
    return false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    handler.removeCallbacksAndMessages(null);
  }

  private boolean isInMainContainer() {
    View view = getView();
    // False while there is no view or it has no parent.
    return view != null && view.getParent() != null
        && ((ViewGroup) view.getParent()).getId() == R.id.main_fragment_container;
  }

  private boolean isInOverlayContainer() {
    View view = getView();
    return view != null && view.getParent() != null
        && ((ViewGroup) view.getParent()).getId() == R.id.main_fragment_container_overlay;
  }

  public boolean isBottomBarRoot() {
    // For example, a bottom-bar item with one child entry returns false and shows the back arrow.
    return bottomBarItem && getChildFragmentManager().getBackStackEntryCount() == 0;
  }

  /**
   * Disables map scrolling.
   */
  public void disableMapInteraction() {
    getMapControl().setMapScrollable(false);
  }

  public SpeedDialConfig getMapUIConfiguration() {
    return SpeedDialConfig.fromActivity(getActivity());
  }

  protected String getTitle() {
    return title;
  }

  protected void setTitle(String title) {
    this.title = title;
    if (toolbar != null) {
      toolbar.setTitle(title);
    }
  }

  protected void setupToolbar(Toolbar toolbar) {
    this.toolbar = toolbar;
    if (this.toolbar != null) {
      this.toolbar.setNavigationIcon(isBottomBarRoot() ? R.drawable.ic_menu_24dp : R.drawable.ic_arrow_back_24dp);
      this.toolbar.setNavigationContentDescription(isBottomBarRoot() ? R.string.accessibility_menu : R.string.back);
      this.toolbar.setTitle(getTitle());
      this.toolbar.setTitleTextColor(getResources().getColor(R.color.customer_colors__app_bar_text));
      this.toolbar.setNavigationOnClickListener(this::onNavigateUp);

      // Zero means no menu; only a positive resource id is inflated.
      int menuId = 0;
      if (getArguments() != null) {
        menuId = getArguments().getInt("module_toolbar_menu_id", 0);
      }
      if (menuId > 0) {
        this.toolbar.inflateMenu(menuId);
      }
      this.toolbar.setOnMenuItemClickListener(this::onToolbarMenuItemClick);
    }
  }

  private void onNavigateUp(View view) {
    // Returns before touching any back stack or the host when
    // LocationConverter.canCommitTransaction reports false.
    if (!LocationConverter.canCommitTransaction(this)) {
      return;
    }

    // Steps back inside the child fragment manager first. The module itself navigates back only
    // when the child back stack is empty.
    if (getChildFragmentManager().getBackStackEntryCount() > 0) {
      getChildFragmentManager().popBackStack();
    } else if (isBottomBarRoot() && getNavigationHost() != null) {
      // the menu icon of a bottom bar root opens the drawer
      getNavigationHost().openDrawer();
    } else {
      navigateBack();
    }
  }

  private boolean onToolbarMenuItemClick(MenuItem item) {
    return AppNavigationUtils.handleMenuItemClick(this, item);
  }

  public void requestMapResult(ResultListener<MapBoxController> listener) {
    if (isDetached() || isStateSaved()) {
      return;
    }

    MapControl mapControl = getMapControl();
    if (mapControl == null) {
      return;
    }

    // The result passes through deliverMapResult, which checks the fragment state again when the
    // fetch completes.
    mapControl.fetchMapBox(mapBox -> deliverMapResult(listener, mapBox));
  }

  private void deliverMapResult(ResultListener<MapBoxController> listener, MapBoxController mapBox) {
    // The fragment may have been detached or its state saved between the request and the callback,
    // so the listener is then not called.
    if (isDetached() || isStateSaved()) {
      return;
    }
    listener.onResult(mapBox);
  }

  @Override
  public void onBackRequested(BaseFragment fragment) {
    if (!LocationConverter.canCommitTransaction(this)) {
      return;
    }
    // A child asking to go back pops exactly one entry of this module's child back stack.
    getChildFragmentManager().popBackStack();
  }

  public void navigateBack() {
    // Runs before the container check, even when no branch below applies.
    prepareNavigateBack();
    if (isInMainContainer()) {
      if (isBottomBarRoot()) {
        if (getNavigationHost() != null) {
          getNavigationHost().exit();
        }
      } else {
        if (getFragmentNavigator() != null) {
          getFragmentNavigator().closeFragment();
        }
      }
    } else if (isInOverlayContainer()) {
      if (getFragmentNavigator() != null) {
        getFragmentNavigator().closeFragment();
      }
    } else if (backPressListener != null) {
      backPressListener.onBackRequested(this);
    }
  }

  /**
   * Runs before every navigateBack: the keyboard of a text field on this module is closed.
   */
  protected void prepareNavigateBack() {
    hideKeyboard();
  }

  /**
   * Will return null until onCreate has been called.
   */
  protected Handler getHandler() {
    return handler;
  }

  /**
   * Returns the bound navigation host.
   */
  public NavigationHost getNavigationHost() {
    return navigationHost;
  }

  /**
   * Returns the bound map control.
   */
  public MapControl getMapControl() {
    return mapControl;
  }

  @Override
  public void exitFullscreen() {
    // Needs onCreate to have run, because the handler is created there.
    getHandler().post(this::showMapOverlay);
  }

  public void showMapOverlay() {
    if (LocationConverter.canCommitTransaction(this) && isResumed()) {
      // The overlay joins the child back stack, so it also makes isBottomBarRoot false and swaps
      // the menu icon for a back arrow.
      getChildFragmentManager().beginTransaction().add(new MapVisibilityFragment(), null).addToBackStack(null).commit();
    }
  }

  @Override
  public void enterFullscreen() {
    getHandler().post(this::hideMapOverlay);
  }

  protected void hideMapOverlay() {
    if (LocationConverter.canCommitTransaction(this) && isResumed()) {
      // Pops whatever entry is on top of the child back stack.
      getChildFragmentManager().popBackStack();
    }
  }
}
