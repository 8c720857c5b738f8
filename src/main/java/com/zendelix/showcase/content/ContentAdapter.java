/*
 * Feeds a RecyclerView from a list of identifiable items, which can be sorted and capped, and
 * keeps a multi-selection by item id. setItems replaces the items, sorts them, drops selections
 * whose ids left the list and updates the action mode. setSelected starts a support action mode on
 * the first selection when the host activity is an AppCompatActivity; the adapter is the mode's
 * callback, inflates its menus and clears the selection when the mode ends. Subclasses supply the
 * view types, view holders and binding for each item.
 */
package com.zendelix.showcase.content;

import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.formatter.Formatter;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Items of a list with multi-selection: a long click selects an item and starts an action mode
 * whose menu comes from the action menu resources; with no menus nothing can be selected.
 */
public abstract class ContentAdapter<T extends Identifiable> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ActionMode.Callback {

    private final BaseFragment fragment;
    @Nullable
    private final int[] actionMenus;
    private final OAX oax;
    private final Formatter formatter;
    private final List<T> items = new ArrayList<>();
    /**
     * Selection is kept by id, not by position or object, so it survives setItems as long as the
     * same ids come back.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    @Nullable
    private Comparator<T> comparator;
    @Nullable
    private ActionMode actionMode;
    /**
     * A negative value means no cap; any value from 0 up limits getItemCount.
     */
    private int maxVisibleItems = -1;
    private int itemSpacing;
    private int itemHeight;

    /**
     * Keeps the order the items came in.
     */
    public static class DefaultComparator<T> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            // All items compare equal, and Collections.sort is stable, so this comparator keeps
            // the incoming order.
            return 0;
        }
    }

    protected ContentAdapter(BaseFragment fragment, @Nullable int[] actionMenus) {
        this.fragment = fragment;
        this.actionMenus = actionMenus;
        // requireContext throws when the fragment is not attached, so the adapter can only be made
        // from an attached fragment.
        this.oax = new OAX(fragment.requireContext());
        this.formatter = Formatter.create(fragment.requireContext());
    }

    public abstract int getViewType(T item);

    public abstract void onBindItem(T item, RecyclerView.ViewHolder holder);

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected OAX getOax() {
        return oax;
    }

    protected Formatter getFormatter() {
        return formatter;
    }

    /**
     * Item ids are shown in developer mode.
     */
    protected boolean shouldShowIds() {
        // True whenever developer settings are returned for the fragment's context.
        return OAApplication.getDeveloperSettings(fragment.getContext()) != null;
    }

    public void setComparator(@Nullable Comparator<T> comparator) {
        this.comparator = comparator;
    }

    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        // Only the cap changes, not the items, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Ads go after every {@code itemSpacing} items.
     */
    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItems(@Nullable List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        if (comparator != null) {
            // Sorting happens on every setItems with the current comparator; a comparator set
            // later applies only from the next setItems.
            Collections.sort(items, comparator);
        }
        // Selected items that left the list are no longer selected.
        List<String> ids = new ArrayList<>();
        for (T item : items) {
            ids.add(item.getId());
        }
        // For example, with ids a and b selected and new items with ids b and c, only b stays
        // selected.
        selectedIds.retainAll(ids);
        if (actionMode != null) {
            if (selectedIds.isEmpty()) {
                actionMode.finish();
            } else {
                // The action mode title is the number of selected items, for example "1" after the
                // selection shrinks from two.
                actionMode.setTitle(String.valueOf(selectedIds.size()));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A copy of all items; changing it leaves the adapter as it is.
     */
    public List<T> getSnippets() {
        return new ArrayList<>(items);
    }

    @Nullable
    public T getSnippet(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int positionOf(String id) {
        // Only the visible items are searched: with a cap of 3, an item at index 5 gives
        // NO_POSITION.
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        // For example, 10 items with a cap of 3 give 3, with a cap of 20 give 10, and with no cap
        // (-1) give 10.
        return maxVisibleItems >= 0 ? Math.min(maxVisibleItems, items.size()) : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        T item = items.get(position);
        // The activated state marks selected rows, so their look can depend on it.
        holder.itemView.setActivated(isSelected(item));
        onBindItem(item, holder);
    }

    // {{ Selection
    public boolean isSelectionMode() {
        return actionMode != null;
    }

    public boolean isSelected(T item) {
        return selectedIds.contains(item.getId());
    }

    public List<T> getSelectedSnippets() {
        List<T> selected = new ArrayList<>();
        for (T item : items) {
            if (selectedIds.contains(item.getId())) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Selects or deselects the item, starting the action mode with the first selection and ending
     * it with the last. Returns false when nothing can be selected (no action menus).
     */
    public boolean setSelected(T item, boolean selected) {
        // Without action menus there is no action mode, so selection is refused and nothing is
        // recorded.
        if (actionMenus == null || actionMenus.length == 0) {
            return false;
        }
        if (selected) {
            selectedIds.add(item.getId());
            // The mode starts only once, on the first selection, and only from an
            // AppCompatActivity; otherwise the id is still recorded without a mode.
            if (actionMode == null && fragment.getActivity() instanceof AppCompatActivity) {
                // Starting the mode calls onCreateActionMode on this adapter, which inflates the
                // menus.
                actionMode = ((AppCompatActivity) fragment.getActivity()).startSupportActionMode(this);
            }
        } else {
            selectedIds.remove(item.getId());
        }
        if (actionMode != null) {
            if (selectedIds.isEmpty()) {
                // Ending the mode runs onDestroyActionMode, which clears actionMode.
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selectedIds.size()));
            }
        }
        // Every row is redrawn, since the activated state of any row may have changed.
        notifyDataSetChanged();
        return true;
    }

    public void clearSelection() {
        selectedIds.clear();
        if (actionMode != null) {
            // finish leads to onDestroyActionMode, which sets actionMode to null.
            actionMode.finish();
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false stops the mode from starting.
        if (actionMenus == null || actionMenus.length == 0) {
            return false;
        }
        for (int menuRes : actionMenus) {
            // All menus go into the same menu, in array order.
            mode.getMenuInflater().inflate(menuRes, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No action item is handled here; false leaves the click unhandled.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Once the mode is gone, the remaining selection is dropped as well, so selection and
        // action mode stay in step.
        actionMode = null;
        if (!selectedIds.isEmpty()) {
            selectedIds.clear();
            notifyDataSetChanged();
        }
    }
    // }}
}
