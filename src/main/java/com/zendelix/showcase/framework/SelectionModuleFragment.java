/*
 * Shows a list of TreeItems for single or multiple selection inside a child TreePickerFragment.
 * newInstance packs items and flags into the arguments; onCreateView reads them back, inflates a
 * layout with or without a search toolbar, and finds or creates the picker under a fixed tag.
 * onActivityCreated hands the items to the picker. Selection changes from the picker go to the
 * bound SelectionListener, optionally closing the module first, and search queries go to the
 * picker.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.showcase.framework.BaseFragment.FragmentBinding;
import com.zendelix.showcase.framework.TreePickerFragment.TreeItem;
import com.zendelix.showcase.framework.TreePickerFragment.TreePickerCallback;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.SearchToolbar;
import com.zendelix.showcase.framework.views.SearchToolbar.SearchToolbarListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A single/multiple selection module fragment.
 */

public class SelectionModuleFragment extends ModuleFragment implements TreePickerCallback, SearchToolbarListener {

  /**
   * Receives the fragment, the changed item, its new state and the whole current selection.
   */
  public interface SelectionListener {

    void onItemSelectionChanged(SelectionModuleFragment moduleFragment, TreeItem changedItem, boolean selected,
                                List<TreeItem> selectedItems);
  }

  private boolean autoCloseOnSingleSelect = false;
  private boolean hideSingleSelectionRadio = false;

  /**
   * A fixed-size list from Arrays.asList, or an empty ArrayList when no items were stored.
   */
  private List<TreeItem> items;
  private boolean searchEnabled = false;
  private boolean singleSelect = false;

  /**
   * Optional; while it is null, selection changes are neither reported nor close the module.
   */
  @FragmentBinding
  private SelectionListener selectionListener;

  private LoadingStateView loadingView;
  private SearchToolbar searchToolbar;
  private TreePickerFragment treePicker;

  public static SelectionModuleFragment newInstance(
      List<TreeItem> items, boolean isSingleSelect, boolean searchEnabled) {
    // Short form: no auto close, radio buttons shown, default title.
    return newInstance(items, isSingleSelect, searchEnabled, false, false, null);
  }

  public static SelectionModuleFragment newInstance(
      List<TreeItem> items,
      boolean isSingleSelect,
      boolean searchEnabled,
      boolean autoCloseOnSingleSelect,
      boolean hideSingleSelectionRadio,
      String title) {

    Bundle args = new Bundle();
    // A null or empty title falls back to the R.string.selection resource id, resolved in
    // ModuleFragment.onCreate.
    if (title != null && !title.isEmpty()) {
      args.putString("module_title", title);
    } else {
      args.putInt("module_title_id", R.string.selection);
    }
    // A null or empty list stores no "items" key; onCreateView then reads it back as an empty
    // list.
    if (items != null && !items.isEmpty()) {
      args.putParcelableArray("items", items.toArray(new TreeItem[0]));
    }
    args.putBoolean("search_enabled", searchEnabled);
    args.putBoolean("single_select", isSingleSelect);
    args.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
    args.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadio);

    SelectionModuleFragment fragment = new SelectionModuleFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    // Flags are re-read from the arguments each time the view is created.
    autoCloseOnSingleSelect = getArguments() != null && getArguments().getBoolean("auto_close_on_single_select", false);
    hideSingleSelectionRadio = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false);

    singleSelect = getArguments() != null && getArguments().getBoolean("single_select", false);
    searchEnabled = getArguments() != null && getArguments().getBoolean("search_enabled", false);

    LayoutHolder layout;
    // searchToolbar is assigned only in the search layout; the plain layout leaves it null.
    if (searchEnabled) {
      layout = LayoutHolder.inflate(R.layout.fragment_container_search_module, inflater, container);
      searchToolbar = (SearchToolbar) layout.findView(R.id.search_view);
      searchToolbar.setListener(this);
      searchToolbar.setArrowOnly(true);
      searchToolbar.setHint(getResources().getString(R.string.search));
    } else {
      layout = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
    }

    setupToolbar((Toolbar) layout.findView(R.id.toolbar));

    loadingView = (LoadingStateView) layout.findView(R.id.loading_state);

    Parcelable[] parcelables = getArguments() != null ? getArguments().getParcelableArray("items") : null;
    // getParcelableArray returns a Parcelable[], which cannot be cast to TreeItem[]; Arrays.copyOf
    // with TreeItem[].class builds an array of the right runtime type.
    TreeItem[] treeArray =
        parcelables != null ? Arrays.copyOf(parcelables, parcelables.length, TreeItem[].class) : null;
    items = treeArray != null ? Arrays.asList(treeArray) : new ArrayList<>();

    // After recreation the child manager still holds the picker under this tag, so it is reused
    // instead of adding a second one.
    treePicker = (TreePickerFragment)
        getChildFragmentManager().findFragmentByTag("tree_picker_fragment");

    if (treePicker == null) {
      if (LocationConverter.canCommitTransaction(SelectionModuleFragment.this)) {

        treePicker = TreePickerFragment.newInstance(singleSelect, false, hideSingleSelectionRadio);
        // commitAllowingStateLoss lets the transaction proceed even when the fragment state was
        // already saved.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container,
            treePicker,
            "tree_picker_fragment")
            .commitAllowingStateLoss();
      }
    }

    View view = layout.getContainerView();
    onViewAttached(view);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The items are handed over again each time the activity is created.
    treePicker.setItems(items);
  }

  @Override
  public void onChildSelectionChanged(TreeItem item, boolean selected, List<TreeItem> selectedItems) {
    if (selectionListener != null) {
      // The module closes before the listener is told, and the listener is still called
      // afterwards.
      if (singleSelect && autoCloseOnSingleSelect) {
        navigateBack(); // close on single selection
      }
      selectionListener.onItemSelectionChanged(SelectionModuleFragment.this, item, selected, selectedItems);
    }
  }

  @Override
  public void onQueryChanged(String query) {
    if (treePicker != null) {
      treePicker.setQuery(query);
    }
  }

  @Override
  public void onQuerySubmitted(String query) {
    // A submitted query filters the same way as a typed one.
    if (treePicker != null) {
      treePicker.setQuery(query);
    }
  }

  @Override
  public void onBackRequested() {
    // The search toolbar's back arrow closes the module.
    navigateBack();
  }

  @Override
  public void onSearchStopped() {
  }

  @Override
  public boolean onMenuItemSelected(MenuItem item) {
    return false;
  }

  @Override
  public void onSearchStarted() {
  }

  @Override
  public void onVoiceInputRequested() {
  }
}
