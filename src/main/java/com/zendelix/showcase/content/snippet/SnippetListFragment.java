/*
 * Shows a list of OoiSnippet items in a RecyclerView and lets the user act on a selection of them.
 * Its settings arrive as an arguments bundle that SnippetListBuilder writes in toBundle and
 * attaches in build. onCreate reads those settings back, preferring saved instance state over the
 * arguments. onCreateView applies them to the adapter and the RecyclerView, and applyOrientation
 * wraps or unwraps the list in a SwipeRefreshLayout. Action mode menu items remove snippets from
 * the view model at once, show a snackbar with undo, and save only when the snackbar closes
 * without undo; other items bookmark snippets or change buddy beacon watching. Results, clicks,
 * click permissions, action items and snap positions go out through optional host listeners.
 */
package com.zendelix.showcase.content.snippet;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendelix.format.PlaceholderFormatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.ContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.barrier.UserBarrier;
import com.zendelix.showcase.livedata.PagerLiveData;
import com.zendelix.showcase.mapdata.PagerData;
import com.zendelix.showcase.viewmodel.OoiSnippetsViewModel;
import com.zendelix.showcase.viewmodel.PagerListViewModel;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.content.AbstractListFragment;
import com.zendelix.showcase.content.ContentAdapter;
import com.zendelix.showcase.content.EmptyStateBuilder;
import com.zendelix.showcase.content.SnippetLayouts;
import com.zendelix.showcase.content.snippet.datasource.AvalancheReportDataSource;
import com.zendelix.showcase.content.snippet.datasource.ContentQueryDataSource;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.FlagsDataSource;
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource;
import com.zendelix.showcase.content.snippet.datasource.ImageListDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.content.snippet.datasource.ProjectBasketsDataSource;
import com.zendelix.showcase.content.snippet.datasource.RelatedQueryDataSource;
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryDataSource;
import com.zendelix.showcase.content.snippet.datasource.StringDataSource;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.content.verbose.VerboseContent;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ScreenUtils;
import com.zendelix.showcase.framework.animation.Transitions;
import com.zendelix.showcase.framework.adapter.GroupDividerDecoration;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.offline.OfflineMapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * The adapter calls back into this fragment through the implemented interfaces: clicks through
 * ClickListener, the long-click check through LongClickFilter, and action mode events through
 * ActionModeListener. All five are registered in onCreateView.
 */
public class SnippetListFragment extends AbstractListFragment implements SnippetAdapter.ActionModeListener,
        SnippetAdapter.LongClickFilter, SnippetAdapter.ClickListener, VerboseContent.VerboseCallback, Transitions.SharedElementsHolder {

    /**
     * Each key names the same setting in the arguments bundle and in the saved instance state. The
     * data source, empty view configuration, ad flag and item limit are only ever read from the
     * arguments, because onSaveInstanceState does not write them.
     */
    private static final String ARGUMENT_ORIENTATION = "orientation";
    private static final String ARGUMENT_DATA_SOURCE = "ooi_data_source";
    private static final String ARGUMENT_MODE = "mode";
    private static final String ARGUMENT_BACKGROUND_COLOR = "background_color";
    private static final String ARGUMENT_ITEM_SNAPPING_ENABLED = "item_snapping_enabled";
    private static final String ARGUMENT_NESTED_SCROLLING_ENABLED = "nested_scrolling_enabled";
    private static final String ARGUMENT_ITEMS_CLICKABLE = "items_clickable";
    private static final String ARGUMENT_ITEMS_LONG_CLICKABLE = "items_long_clickable";
    private static final String ARGUMENT_SWIPE_TO_REFRESH = "swipe_to_refresh";
    private static final String ARGUMENT_ITEM_PADDING = "item_padding";
    private static final String ARGUMENT_RECYCLERVIEW_PADDING = "recyclerview_padding";
    private static final String ARGUMENT_EMPTY_VIEW_CONFIGURATION = "empty_view_configuration";
    private static final String ARGUMENT_ACTION_MENUS = "action_menus";
    private static final String ARGUMENT_ENABLE_ADS = "enable_ads";
    private static final String ARGUMENT_MAX_VISIBLE_ITEMS = "max_visible_items";

    /**
     * These keys hold the layout manager's own saved state, kept separately for each orientation
     * so that a scroll position saved in one orientation is not applied in the other.
     */
    private static final String STATE_RECYCLERVIEW_HORIZONTAL = "state_recycler_view_horizontal";
    private static final String STATE_RECYCLERVIEW_VERTICAL = "state_recycler_view_vertical";

    /**
     * The distance passed to SwipeRefreshLayout.setDistanceToTriggerSync, which the library
     * measures in pixels, that a pull-down must travel before a refresh starts.
     */
    private static final int EXTRA_START_OFFSET = 600;

    /**
     * Gets every PagerData passed to onDataLoaded. Like the other listener fields it may be null,
     * and each use checks for that first.
     */
    @Nullable
    @BaseFragment.FragmentBinding
    private ResultListener2 resultListener;

    /**
     * Gets the snippet from onSnippetClick. When it is null, a click on an item does nothing in
     * this class.
     */
    @Nullable
    @BaseFragment.FragmentBinding
    private ItemInfoListener itemInfoListener;

    /**
     * Asked first in onActionItemClicked; when it returns true, none of the built-in actions run.
     */
    @Nullable
    @BaseFragment.FragmentBinding
    private ActionModeListener actionModeListener;

    /**
     * Only receives calls while item snapping is on, because scrollStateListener is attached only
     * then.
     */
    @Nullable
    @BaseFragment.FragmentBinding
    private PositionListener positionListener;

    /**
     * When null, clicks and long clicks depend only on itemsClickable and itemsLongClickable; when
     * set, it can veto either one for a single snippet.
     */
    @Nullable
    @BaseFragment.FragmentBinding
    private ItemClickListener clickListener;

    /**
     * Item orientation: {@link RecyclerView#VERTICAL} or {@link RecyclerView#HORIZONTAL}.
     */
    private int orientation;

    /**
     * Layout mode, converted with {@link SnippetLayouts#toListMode(int)}.
     */
    private int listMode;

    /**
     * Fragment background color resource id, or <code>0</code> for default.
     */
    private int backgroundColor;

    /**
     * Whether items snap into place while scrolling.
     */
    private boolean itemSnappingEnabled;

    /**
     * @see RecyclerView#setNestedScrollingEnabled(boolean)
     */
    private boolean nestedScrollingEnabled;

    /**
     * Passed to the adapter in onCreateView and also checked again in allowsClick, so turning it
     * off blocks clicks even when clickListener would allow them.
     */
    private boolean itemsClickable;

    private boolean itemsLongClickable;

    /**
     * Only used for vertical lists in applyOrientation. When there is neither saved state nor
     * arguments, it keeps the field default false and no pull-down is offered.
     */
    private boolean swipeToRefresh;

    /**
     * Read only from the arguments, and combined with the orientation in isAdsEnabled.
     */
    private boolean enableAds;

    /**
     * Per-item padding passed to the adapter; when null, createSnippetAdapter asks SnippetLayouts
     * for the default of the current listMode.
     */
    @Nullable
    private int[] itemPadding;

    /**
     * Four values applied with setPaddingRelative as start, top, end and bottom; when null,
     * SnippetLayouts gives the default for listMode.
     */
    @Nullable
    private int[] recyclerViewPadding;

    /**
     * Menu resource ids passed to the adapter for its action mode; may be null when the builder
     * cleared them.
     */
    private int[] actionMenus;

    /**
     * Only the state of the current orientation is refreshed by saveLayoutState and applied by
     * restoreLayoutState; the other one is just carried through saved state.
     */
    @Nullable
    private Parcelable horizontalState;

    @Nullable
    private Parcelable verticalState;

    /**
     * At most one snackbar is kept. Every action that makes a new one dismisses the old one first,
     * which fires its dismissal callback.
     */
    @Nullable
    private Snackbar snackbar;

    /**
     * Created again in each onCreate and attached or detached by setItemSnapping.
     */
    private LinearSnapHelper snapHelper;

    /**
     * Reports the current item to the position listener when scrolling stops.
     */
    private RecyclerView.OnScrollListener scrollStateListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Only the idle state is handled, so a fling reports one position after it settles
            // instead of one for every scroll frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
                // Gives NO_POSITION when no item fits completely in the viewport, and then nothing
                // is reported.
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The adapter can return null for a position, so the listener is only called
                    // with a real snippet.
                    OoiSnippet snippet = ((SnippetAdapter) getAdapter()).getSnippet(position);
                    if (snippet != null && positionListener != null) {
                        positionListener.onPositionChanged(SnippetListFragment.this, snippet, position);
                    }
                }
            }
        }
    };

    /**
     * Delegates to createSnippetAdapter, which returns the concrete SnippetAdapter type that every
     * getAdapter() cast in this class depends on.
     */
    @Override
    protected ContentAdapter createAdapter() {
        return createSnippetAdapter();
    }

    /**
     * Create a builder from scratch.
     */
    public static SnippetListBuilder newInstance() {
        return new SnippetListBuilder();
    }

    /**
     * Create a builder with values from the provided bundle.
     */
    public static SnippetListBuilder newInstance(Bundle bundle) {
        return new SnippetListBuilder(bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The settings below are read again on every creation, including after a configuration
        // change, so no field keeps values from a previous instance.
        super.onCreate(savedInstanceState);

        snapHelper = new LinearSnapHelper();

        // These defaults apply when neither saved state nor arguments supply a value. They match
        // the defaults of SnippetListBuilder's no-argument constructor, except that swipeToRefresh
        // stays false here.
        orientation = RecyclerView.VERTICAL;
        nestedScrollingEnabled = true;
        itemsClickable = true;
        itemsLongClickable = true;
        backgroundColor = 0;
        final Bundle arguments = getArguments();
        // Ads are on when there are no arguments at all. Otherwise the arguments flag decides,
        // defaulting to true, and saved state never overrides it.
        enableAds = arguments == null || arguments.getBoolean(ARGUMENT_ENABLE_ADS, true);

        int mode = SnippetLayouts.MODE_LIST;

        // Saved state wins over the arguments, so changes made at runtime, such as through
        // setItemSnapping, survive recreation.
        if (savedInstanceState != null) {
            orientation = savedInstanceState.getInt(ARGUMENT_ORIENTATION, RecyclerView.VERTICAL);
            mode = savedInstanceState.getInt(ARGUMENT_MODE, SnippetLayouts.MODE_LIST);
            backgroundColor = savedInstanceState.getInt(ARGUMENT_BACKGROUND_COLOR, 0);
            itemSnappingEnabled = savedInstanceState.getBoolean(ARGUMENT_ITEM_SNAPPING_ENABLED, false);
            nestedScrollingEnabled = savedInstanceState.getBoolean(ARGUMENT_NESTED_SCROLLING_ENABLED, true);
            itemsClickable = savedInstanceState.getBoolean(ARGUMENT_ITEMS_CLICKABLE, true);
            itemsLongClickable = savedInstanceState.getBoolean(ARGUMENT_ITEMS_LONG_CLICKABLE, true);
            swipeToRefresh = savedInstanceState.getBoolean(ARGUMENT_SWIPE_TO_REFRESH, true);
            horizontalState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_HORIZONTAL);
            verticalState = savedInstanceState.getParcelable(STATE_RECYCLERVIEW_VERTICAL);
            itemPadding = savedInstanceState.getIntArray(ARGUMENT_ITEM_PADDING);
            recyclerViewPadding = savedInstanceState.getIntArray(ARGUMENT_RECYCLERVIEW_PADDING);
            actionMenus = savedInstanceState.getIntArray(ARGUMENT_ACTION_MENUS);
        } else {
            // A fresh start forgets any layout state so that the list opens at its first item.
            horizontalState = verticalState = null;

            if (arguments != null) {
                orientation = arguments.getInt(ARGUMENT_ORIENTATION, RecyclerView.VERTICAL);
                mode = arguments.getInt(ARGUMENT_MODE, SnippetLayouts.MODE_LIST);
                backgroundColor = arguments.getInt(ARGUMENT_BACKGROUND_COLOR, 0);
                itemSnappingEnabled = arguments.getBoolean(ARGUMENT_ITEM_SNAPPING_ENABLED, false);
                nestedScrollingEnabled = arguments.getBoolean(ARGUMENT_NESTED_SCROLLING_ENABLED, true);
                itemsClickable = arguments.getBoolean(ARGUMENT_ITEMS_CLICKABLE, true);
                itemsLongClickable = arguments.getBoolean(ARGUMENT_ITEMS_LONG_CLICKABLE, true);
                swipeToRefresh = arguments.getBoolean(ARGUMENT_SWIPE_TO_REFRESH, true);
                itemPadding = arguments.getIntArray(ARGUMENT_ITEM_PADDING);
                recyclerViewPadding = arguments.getIntArray(ARGUMENT_RECYCLERVIEW_PADDING);
                actionMenus = arguments.getIntArray(ARGUMENT_ACTION_MENUS);
            }
        }

        // Both branches store a mode that goes through SnippetLayouts.toListMode.
        // onSaveInstanceState saves the converted listMode, so a restored value is converted once
        // more here.
        listMode = SnippetLayouts.toListMode(mode);
    }

    @Override
    protected void restoreLayoutState() {
        // Scroll the list back to the last target position
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            if (orientation == RecyclerView.HORIZONTAL) {
                if (horizontalState != null) {
                    getRecyclerView().getLayoutManager().onRestoreInstanceState(horizontalState);
                }
            } else if (orientation == RecyclerView.VERTICAL) {
                if (verticalState != null) {
                    getRecyclerView().getLayoutManager().onRestoreInstanceState(verticalState);
                }
            }
        }
    }

    @Override
    protected void onDataLoaded(PagerData<OoiSnippet> pagerData) {
        // The list is only wrapped in a SwipeRefreshLayout when applyOrientation added one, so
        // this stops the refresh indicator only in that case.
        if (getRecyclerView() != null && getRecyclerView().getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) getRecyclerView().getParent()).setRefreshing(false);
        }

        if (resultListener != null) {
            resultListener.onResult(this, pagerData);
        }
    }

    @Override
    protected PagerListViewModel<OoiSnippet> createViewModel() {
        // ViewModelProvider(this) ties the view model to this fragment, so it outlives view
        // recreation and configuration changes together with the loaded pages.
        return new ViewModelProvider(this).get(OoiSnippetsViewModel.class);
    }

    @NonNull
    protected SnippetAdapter createSnippetAdapter() {
        int[] padding = itemPadding;
        if (padding == null) {
            padding = SnippetLayouts.getItemPadding(requireContext(), listMode);
        }
        final SnippetAdapter adapter = new SnippetAdapter(this, listMode, padding, actionMenus);
        // -1 is the builder's marker for no limit. Any value of 0 or more, including 0, is passed
        // to the adapter, while negative values leave the adapter's own default.
        int maxVisibleItems = -1;
        Bundle args = getArguments();
        if (args != null) {
            maxVisibleItems = getArguments().getInt(ARGUMENT_MAX_VISIBLE_ITEMS, -1);
        }
        if (maxVisibleItems >= 0) {
            adapter.setMaxVisibleItems(maxVisibleItems);
        }
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        if (listMode == SnippetLayouts.MODE_GRID && orientation == RecyclerView.VERTICAL) {
            // As many columns as fit into the screen width
            ViewGroup.LayoutParams params = SnippetLayouts.getItemLayoutParams(context, listMode);
            int[] padding = SnippetLayouts.getPadding(context, listMode);
            // One column needs the item width plus its start and end padding, taken as padding[0]
            // and padding[2].
            int width = params.width + padding[0] + padding[2];
            // The list padding is subtracted once from the screen width, and the result is rounded
            // down. For example, with a width of 1080 px, an item width of 300 and 16 px padding
            // on each side, a column takes 332, and (1080 - 32) / 332 ≈ 3.16 gives 3 columns.
            int numColumns = (int) Math.floor((float) (getResources().getDisplayMetrics().widthPixels - (padding[0] + padding[2])) / width);

            return new StaggeredGridLayoutManager(numColumns, StaggeredGridLayoutManager.VERTICAL);
        } else {
            return super.createLayoutManager(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below needs the RecyclerView and the adapter that the base class sets up in
        // this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ((SnippetAdapter) getAdapter()).setItemClickEnabled(itemsClickable);
        ((SnippetAdapter) getAdapter()).setItemLongClickEnabled(itemsLongClickable);
        ((SnippetAdapter) getAdapter()).setLongClickFilter(this);
        ((SnippetAdapter) getAdapter()).setClickListener(this);
        ((SnippetAdapter) getAdapter()).setSelectionListener(this);

        // isAdsEnabled also needs a vertical orientation, so horizontal lists keep the adapter's
        // own spacing and height.
        if (isAdsEnabled()) {
            ((SnippetAdapter) getAdapter()).setItemSpacing(6);
            ((SnippetAdapter) getAdapter()).setItemHeight(21);
        }

        getRecyclerView().setNestedScrollingEnabled(nestedScrollingEnabled);
        int[] padding = this.recyclerViewPadding;
        if (padding == null) {
            padding = SnippetLayouts.getPadding(requireContext(), listMode);
        }
        // Both the given and the default padding arrays must have at least four entries.
        getRecyclerView().setPaddingRelative(padding[0], padding[1], padding[2], padding[3]);

        if (backgroundColor != 0) {
            // backgroundColor holds a color resource id, resolved here through ContextCompat; 0
            // keeps the view's existing background.
            getRecyclerView().setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor));
        }

        // getMode returns listMode, so these checks compare against the converted mode, not the
        // raw value from the builder.
        if (getMode() == 7 || getMode() == 8) {
            getRecyclerView().addItemDecoration(new GroupDividerDecoration(getContext(), R.color.customer_colors__group_b, R.color.oa_gray_divider));
        }

        if (getMode() == 2) {
            getRecyclerView().addItemDecoration(new SnippetSpacingDecoration(requireContext()));
        }

        // Runs after padding and decorations are set because it may move the RecyclerView into or
        // out of a SwipeRefreshLayout.
        applyOrientation(orientation);
        // Calling the setter now that the view exists attaches the snap helper and the scroll
        // listener when snapping is on.
        setItemSnapping(itemSnappingEnabled);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARGUMENT_ORIENTATION, orientation);
        // The converted listMode is saved under the same key as the raw mode in the arguments.
        outState.putInt(ARGUMENT_MODE, listMode);
        outState.putInt(ARGUMENT_BACKGROUND_COLOR, backgroundColor);
        outState.putBoolean(ARGUMENT_ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
        outState.putBoolean(ARGUMENT_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
        outState.putBoolean(ARGUMENT_ITEMS_CLICKABLE, itemsClickable);
        outState.putBoolean(ARGUMENT_ITEMS_LONG_CLICKABLE, itemsLongClickable);
        outState.putBoolean(ARGUMENT_SWIPE_TO_REFRESH, swipeToRefresh);

        // Takes a fresh layout state for the current orientation before it is written; the state
        // of the other orientation is written as last stored.
        saveLayoutState();
        if (horizontalState != null) {
            outState.putParcelable(STATE_RECYCLERVIEW_HORIZONTAL, horizontalState);
        }
        if (verticalState != null) {
            outState.putParcelable(STATE_RECYCLERVIEW_VERTICAL, verticalState);
        }

        // Null arrays are left out, so after recreation getIntArray returns null and the
        // SnippetLayouts defaults apply again.
        if (itemPadding != null) {
            outState.putIntArray(ARGUMENT_ITEM_PADDING, itemPadding);
        }
        if (recyclerViewPadding != null) {
            outState.putIntArray(ARGUMENT_RECYCLERVIEW_PADDING, recyclerViewPadding);
        }
        if (actionMenus != null) {
            outState.putIntArray(ARGUMENT_ACTION_MENUS, actionMenus);
        }

        super.onSaveInstanceState(outState);
    }

    private void saveLayoutState() {
        // Save the RecyclerView layout state for the current orientation
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            Parcelable target = getRecyclerView().getLayoutManager().onSaveInstanceState();
            if (orientation == RecyclerView.HORIZONTAL) {
                horizontalState = target;
            } else {
                verticalState = target;
            }
        }
    }

    @Override
    public boolean allowsClick(OoiSnippet snippet) {
        // For example, with itemsClickable true and no clickListener the result is true; with a
        // listener that returns false it is false; with itemsClickable false it is false and the
        // listener is never asked.
        return itemsClickable && (clickListener == null || clickListener.canClick(this, snippet));
    }

    @Override
    public boolean allowsLongClick(OoiSnippet snippet) {
        // Follows the same rule as allowsClick, using the long-click flag and canLongClick.
        return itemsLongClickable && (clickListener == null || clickListener.canLongClick(this, snippet));
    }

    @Override
    public void onSnippetClick(OoiSnippet snippet) {
        // This class does not navigate on a click itself; the click only reaches the host through
        // itemInfoListener.
        if (itemInfoListener != null) {
            itemInfoListener.onItemInfo(this, snippet);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onActionModeDestroyed(ActionMode mode) {
        // NOP
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        // Try outside listener first
        if (actionModeListener != null && actionModeListener.onActionItemSelected(this, mode, menuItem)) {
            // When the outside listener answers true, every built-in action below is skipped and
            // this method reports true.
            return true;
        }

        // Restore takes the selected snippets out of the shown list right away; the saved change
        // only follows later, from the snackbar's dismissal callback.
        if (menuItem.getItemId() == R.id.item_restore) {
            // Remove existing snackbar
            if (snackbar != null) {
                // Dismissing the old snackbar first lets its callback save the earlier pending
                // change before a second one replaces it.
                snackbar.dismiss();
                snackbar = null;
            }

            final View view = getView();
            if (view == null) {
                // Without a view there is nowhere to anchor the snackbar, so the list and the
                // selection are left unchanged.
                return false;
            }
            final List<OoiSnippet> selected = ((SnippetAdapter) getAdapter()).getSelectedSnippets();
            List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSnippets();
            // The list returned by getSnippets is changed in place and then handed to the view
            // model.
            snippets.removeAll(selected);

            ((SnippetAdapter) getAdapter()).clearSelection();
            // The view model gets the shortened list at once, so the removed items disappear
            // before anything is saved.
            getViewModel().updateData(snippets);

            // The plural message uses the number of selected snippets, for example 3 gives the
            // form for three entries.
            snackbar = Snackbar
                    .make(view, PlaceholderFormatter.from(getContext(), R.plurals.message_restored_entry_quantity,
                            selected.size()).format(), Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, v -> undoRestore(v))
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Undo ends the snackbar with DISMISS_EVENT_ACTION and calls
                            // undoRestore, which reloads the data; any other way of closing, such
                            // as a timeout, a swipe or a new snackbar, saves the RESTORE action.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                getViewModel().save(PagerLiveData.SaveAction.RESTORE);
                            }
                        }
                    });
            ScreenUtils.tintSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();

            return true;

        } else if (menuItem.getItemId() == R.id.item_delete) {
            // Remove existing snackbar
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            final View view = getView();
            if (view == null) {
                return false;
            }

            // Buddy beacons whose buddy cannot be unfollowed are not removed
            List<OoiSnippet> selected = ((SnippetAdapter) getAdapter()).getSelectedSnippets();
            // The loop runs over a copy because it removes entries from selected; removing from
            // the list being iterated would throw ConcurrentModificationException.
            for (OoiSnippet snippet : new ArrayList<>(selected)) {
                if (LocationConverter.isOfDataType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                    // The cast chain relies on every snippet of the BUDDY_BEACON data type being
                    // an OtherSnippet whose data is a BuddyBeaconSnippetData.
                    Buddy buddy = ((BuddyBeaconSnippetData) ((OtherSnippet) snippet).getData()).getBuddyBeacon()
                            .getMessage()
                            .getBuddy();
                    // A beacon with no buddy is still deleted; only a buddy who reports that it
                    // cannot be unfollowed keeps its snippet in the list.
                    if (buddy != null && !buddy.canUnfollowBuddyUser()) {
                        selected.remove(snippet);
                    }
                }
            }

            List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSnippets();
            // The data source comes from the arguments, and without arguments the plain removeAll
            // path is taken.
            OoiDataSource dataSource = null;
            if (getArguments() != null) {
                dataSource = getArguments().getParcelable(ARGUMENT_DATA_SOURCE);
            }

            if (dataSource != null && dataSource.getType() == OoiDataSource.SnippetDataSourceType.OFFLINE_MAPS) {
                // Offline map lists compute the remaining snippets through OfflineMapUtils instead
                // of simply dropping the selected ones.
                snippets = OfflineMapUtils.filterForOfflineMaps(snippets, selected);
            } else {
                snippets.removeAll(selected);
            }

            ((SnippetAdapter) getAdapter()).clearSelection();
            getViewModel().updateData(snippets);

            snackbar = Snackbar
                    .make(view, PlaceholderFormatter.from(getContext(), R.plurals.message_removed_entry_quantity,
                            selected.size()).format(), Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, v -> undoDelete(v))
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // The removal is saved only when the snackbar closes without undo. The
                            // undo action calls tryRefreshPagerData instead.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                getViewModel().save(PagerLiveData.SaveAction.DELETE);
                            }
                        }
                    });
            ScreenUtils.tintSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();

            return true;

        } else if (menuItem.getItemId() == R.id.item_bookmark) {
            // The bookmark action does not touch the list or the snackbar; it only filters the
            // selection and opens a dialog.
            List<OoiSnippet> selected = ((SnippetAdapter) getAdapter()).getSelectedSnippets();
            if (selected == null) {
                return false;
            }

            List<OoiSnippet> filteredSelection = new ArrayList<>();

            // Filter selected OOI snippets
            for (OoiSnippet ooiSnippet : selected) {
                // Only snippet types outside this list are kept. Avalanche reports, baskets,
                // comments, organizations, users, tasks, images and other snippets are dropped
                // before bookmarking.
                if (ooiSnippet.getType() != OoiType.AVALANCHE_REPORT && ooiSnippet.getType() != OoiType.BASKET && ooiSnippet.getType() != OoiType.COMMENT
                        && ooiSnippet.getType() != OoiType.ORGANIZATION && ooiSnippet.getType() != OoiType.USER
                        && ooiSnippet.getType() != OoiType.TASK && ooiSnippet.getType() != OoiType.IMAGE
                        && ooiSnippet.getType() != OoiType.OTHER) {
                    filteredSelection.add(ooiSnippet);
                }
            }

            ((SnippetAdapter) getAdapter()).clearSelection();

            if (!filteredSelection.isEmpty()) {
                // The login check runs only when at least one snippet is left, and its answer is
                // handled by bookmarkOrSignIn.
                UserBarrier.observeLoggedIn(SnippetListFragment.this, isLoggedIn -> bookmarkOrSignIn(filteredSelection, isLoggedIn));
            }
        } else if (menuItem.getItemId() == R.id.item_pause_watching) {
            List<OoiSnippet> selected = ((SnippetAdapter) getAdapter()).getSelectedSnippets();
            if (selected == null) {
                return false;
            }

            // The ids are taken from every selected snippet, with no check on type.
            List<String> beaconIds = CollectionUtils.asIdList(selected);
            // A new settings object is made for each action, using the current context.
            BuddyBeaconSettings settings = new BuddyBeaconSettings(requireContext());
            settings.pauseWatching(beaconIds);
            ((SnippetAdapter) getAdapter()).clearSelection();
            return true;
        } else if (menuItem.getItemId() == R.id.item_start_watching) {
            List<OoiSnippet> selected = ((SnippetAdapter) getAdapter()).getSelectedSnippets();
            if (selected == null) {
                return false;
            }

            List<String> beaconIds = CollectionUtils.asIdList(selected);
            BuddyBeaconSettings settings = new BuddyBeaconSettings(requireContext());
            settings.startWatching(beaconIds);
            ((SnippetAdapter) getAdapter()).clearSelection();
            return true;
        }

        // Menu ids that no branch handles, and the bookmark branch, return false.
        return false;
    }

    private void undoRestore(View v) {
        // Reloading from the data source brings back the items that were only taken out of the
        // shown list; nothing was saved yet because the undo action skips the save in the
        // dismissal callback.
        getViewModel().tryRefreshPagerData();
    }

    private void undoDelete(View v) {
        // Works the same way as undoRestore, reloading the list and discarding the pending delete.
        getViewModel().tryRefreshPagerData();
    }

    /**
     * Used as the callback for UserBarrier.observeLoggedIn. A logged-in user gets the verbose
     * dialog for the ids of the filtered snippets, tagged with the BOOKMARK action name; anyone
     * else is sent to the login screen.
     */
    private Unit bookmarkOrSignIn(List<OoiSnippet> ooiSnippets, Boolean isLoggedIn) {
        if (isLoggedIn) {
            showDialog(VerboseContent.of(CollectionUtils.asIdList(ooiSnippets)),
                    VerboseAction.BOOKMARK.name());
        } else {
            AppNavigationUtils.showLogin(this);
        }

        return null;
    }

    @Override
    public List<Pair<View, String>> getSharedElements(Object... arguments) {
        // Always returns a list, which is empty whenever a step below finds nothing.
        List<Pair<View, String>> sharedElements = new ArrayList<>();

        if (getRecyclerView() == null) {
            return sharedElements;
        }

        // The only accepted argument is exactly one String, the id of the snippet to look up.
        if (arguments == null || arguments.length != 1 || !(arguments[0] instanceof String)) {
            return sharedElements;
        }

        String idToSearchFor = (String) arguments[0];
        int itemPosition = ((SnippetAdapter) getAdapter()).positionOf(idToSearchFor);
        if (itemPosition == RecyclerView.NO_POSITION) {
            return sharedElements;
        }

        RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();

        View targetView = null;
        if (layoutManager != null) {
            // findViewByPosition returns null for an item that is not laid out at the moment, for
            // example one scrolled off screen, and then no elements are returned.
            targetView = layoutManager.findViewByPosition(itemPosition);
        }

        if (targetView != null) {
            // Collect the item's image views that have a transition name
            View targetImage = targetView.findViewById(com.zendelix.skyline.R.id.image);
            if (targetImage != null) {
                String shareTransitionName = ViewCompat.getTransitionName(targetImage);
                if (shareTransitionName != null) {
                    sharedElements.add(Pair.create(targetImage, shareTransitionName));
                }
            }
            targetImage = targetView.findViewById(R.id.image_category);
            if (targetImage != null) {
                String shareTransitionName = ViewCompat.getTransitionName(targetImage);
                if (shareTransitionName != null) {
                    sharedElements.add(Pair.create(targetImage, shareTransitionName));
                }
            }
        }

        return sharedElements;
    }

    private void applyOrientation(int newOrientation) {
        // Only HORIZONTAL and VERTICAL are handled; any other value leaves the orientation field
        // and the views unchanged.
        if (newOrientation == RecyclerView.HORIZONTAL) {
            orientation = newOrientation;
            RecyclerView.LayoutManager lm = getRecyclerView().getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).setOrientation(RecyclerView.HORIZONTAL);
            } else if (lm instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) lm).setOrientation(RecyclerView.HORIZONTAL);
            }

            RecyclerView recyclerView = getRecyclerView();
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            // A horizontal list takes only the height of its items instead of filling its parent.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            recyclerView.setLayoutParams(layoutParams);

            // Always deactivate pull-down
            if (recyclerView.getParent() instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout swipeToRefreshView = (SwipeRefreshLayout) recyclerView.getParent();
                swipeToRefreshView.removeView(recyclerView);
                getContainer().removeView(swipeToRefreshView);
                getContainer().addView(recyclerView, 0, layoutParams);
            }
        } else if (newOrientation == RecyclerView.VERTICAL) {
            orientation = newOrientation;
            RecyclerView.LayoutManager lm = getRecyclerView().getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).setOrientation(RecyclerView.VERTICAL);
            } else if (lm instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) lm).setOrientation(RecyclerView.VERTICAL);
            }

            RecyclerView recyclerView = getRecyclerView();
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            // A vertical list fills its parent's height.
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerView.setLayoutParams(layoutParams);

            // The pull-down is only added when it is enabled and the view model reports, from the
            // arguments, that it can load data.
            if (swipeToRefresh && getViewModel().canLoadData(getArguments())) {
                // Activate pull-down
                SwipeRefreshLayout swipeToRefreshView = new SwipeRefreshLayout(requireContext());
                swipeToRefreshView.setDistanceToTriggerSync(EXTRA_START_OFFSET);
                swipeToRefreshView.setOnRefreshListener(this::onRefresh);
                // The RecyclerView must leave the container before it can join the
                // SwipeRefreshLayout, since a view can have only one parent; the wrapper then
                // takes index 0 in the container.
                getContainer().removeView(recyclerView);
                swipeToRefreshView.addView(recyclerView, layoutParams);
                getContainer().addView(swipeToRefreshView, 0, layoutParams);
            }
        }
    }

    /**
     * A pull-down loads the list again from its first page, and onDataLoaded stops the refresh
     * indicator again.
     */
    private void onRefresh() {
        // tryRefreshPagerData is also what the undo actions call, so a pull-down and an undo
        // reload the data the same way.
        getViewModel().tryRefreshPagerData();
    }

    /**
     * Public so a host can switch snapping at runtime; the new value is also written to saved
     * state.
     */
    public void setItemSnapping(boolean isEnabled) {
        this.itemSnappingEnabled = isEnabled;

        // Before the view exists only the flag is kept; onViewCreated applies it. Disabling it
        // removes the scroll listener, which also stops position reports.
        if (getRecyclerView() == null) {
            return;
        }
        if (isEnabled) {
            // LinearSnapHelper stops the list with an item in place, and the scroll listener then
            // reports that item to positionListener.
            snapHelper.attachToRecyclerView(getRecyclerView());
            getRecyclerView().addOnScrollListener(scrollStateListener);
        } else {
            // Passing null detaches the snap helper from the RecyclerView.
            snapHelper.attachToRecyclerView(null);
            getRecyclerView().removeOnScrollListener(scrollStateListener);
        }
    }

    public int getMode() {
        // Returns the mode after SnippetLayouts.toListMode, not the raw value given to the
        // builder.
        return listMode;
    }

    /**
     * Whether the list is a search by text (a filter with a query), which no map area bounds.
     */
    public boolean getDataSourceHasFilter() {
        // The data source is read from the arguments on every call, and without arguments the
        // answer is false.
        OoiDataSource dataSource = getArguments() != null ? getArguments().getParcelable(ARGUMENT_DATA_SOURCE) : null;
        // True only for a FilterDataSource whose filter has a non-null query; every other kind of
        // data source gives false.
        return dataSource instanceof FilterDataSource && ((FilterDataSource) dataSource).getFilter().getQuery() != null;
    }

    @Override
    public void onBasketAdded(VerboseContent verboseContent, BasketSnippet basketSnippet, Set<String> contentActionsRemoved) {
        // Remove existing snackbar
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // Without a view no new snackbar is shown, but the previous one has already been
        // dismissed.
        if (getView() != null) {
            final String message = PlaceholderFormatter.from(requireContext(), R.string.hint_added_to).valueParam(
                    basketSnippet.getTitle()).format();

            snackbar = Snackbar
                    .make(getView(), message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.list_view, v -> openBasket(basketSnippet, v));

            ScreenUtils.tintSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
        }
    }

    private void openBasket(final BasketSnippet basketSnippet, View view) {
        // Opens the basket the same way as a click on a basket snippet would.
        AppNavigationUtils.handleOoiSnippetClick(this, basketSnippet, null);
    }

    @Override
    protected boolean isAdsEnabled() {
        // For example, ads enabled with a horizontal list gives false, and ads enabled with a
        // vertical list gives true.
        return enableAds && orientation == RecyclerView.VERTICAL;
    }

    /**
     * A helper class to create valid arguments for a new snippet list fragment.
     */
    public static class SnippetListBuilder {
        /**
         * Each field maps to one argument key; toBundle writes them all and the fragment's
         * onCreate reads them back.
         */
        private int orientation;
        private OoiDataSource dataSource;
        private int mode;
        private int backgroundColor;
        private boolean itemSnappingEnabled;
        private boolean nestedScrollingEnabled;
        private boolean itemsClickable;
        private boolean itemsLongClickable;
        private boolean swipeToRefresh;
        private int[] itemPadding;
        private int[] recyclerViewPadding;
        private EmptyStateBuilder emptyViewConfiguration;
        /**
         * The action menu resource ids handed to the adapter; null means the adapter gets no
         * menus.
         */
        private int[] actionMenus;
        private boolean enableAds;
        /**
         * -1 means no limit; createSnippetAdapter only applies values of 0 or more.
         */
        private int maxVisibleItems;

        /**
         * Create a builder from scratch.
         */
        public SnippetListBuilder() {
            this.orientation = RecyclerView.VERTICAL;
            this.dataSource = null;
            this.mode = SnippetLayouts.MODE_LIST;
            this.backgroundColor = 0;
            this.itemSnappingEnabled = false;
            this.nestedScrollingEnabled = true;
            this.itemsClickable = true;
            this.itemsLongClickable = true;
            this.swipeToRefresh = true;
            this.itemPadding = null;
            this.recyclerViewPadding = null;
            this.emptyViewConfiguration = null;
            // By default the bookmark menu is the only action menu; clearActionMenus sets null
            // instead.
            this.actionMenus = new int[]{R.menu.bookmark_menu};
            this.enableAds = true;
            this.maxVisibleItems = -1;
        }

        /**
         * Create a builder with the values from the provided bundle.
         *
         * @param args the bundle from which values for the new builder should be taken.
         */
        public SnippetListBuilder(@NonNull Bundle args) {
            this.orientation = args.getInt(ARGUMENT_ORIENTATION, RecyclerView.VERTICAL);
            this.dataSource = args.getParcelable(ARGUMENT_DATA_SOURCE);
            // The mode goes through toListMode when it is read, so a builder made from a bundle
            // holds a list mode, and toBundle writes that converted value back.
            this.mode = SnippetLayouts.toListMode(args.getInt(ARGUMENT_MODE, SnippetLayouts.MODE_LIST));
            this.backgroundColor = args.getInt(ARGUMENT_BACKGROUND_COLOR, 0);
            this.itemSnappingEnabled = args.getBoolean(ARGUMENT_ITEM_SNAPPING_ENABLED, false);
            this.nestedScrollingEnabled = args.getBoolean(ARGUMENT_NESTED_SCROLLING_ENABLED, true);
            this.itemsClickable = args.getBoolean(ARGUMENT_ITEMS_CLICKABLE, true);
            this.itemsLongClickable = args.getBoolean(ARGUMENT_ITEMS_LONG_CLICKABLE, true);
            this.swipeToRefresh = args.getBoolean(ARGUMENT_SWIPE_TO_REFRESH, true);
            this.itemPadding = args.getIntArray(ARGUMENT_ITEM_PADDING);
            this.recyclerViewPadding = args.getIntArray(ARGUMENT_RECYCLERVIEW_PADDING);
            this.emptyViewConfiguration = args.getParcelable(ARGUMENT_EMPTY_VIEW_CONFIGURATION);
            // Missing keys give null here, so a builder made from a bundle with no action menus
            // has none, unlike the no-argument constructor.
            this.actionMenus = args.getIntArray(ARGUMENT_ACTION_MENUS);
            this.enableAds = args.getBoolean(ARGUMENT_ENABLE_ADS, true);
            this.maxVisibleItems = args.getInt(ARGUMENT_MAX_VISIBLE_ITEMS, -1);
        }

        /**
         * Sets the layout manager's {@link RecyclerView#VERTICAL} or {@link RecyclerView#HORIZONTAL} orientation.
         */
        public SnippetListBuilder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Set an OoiDataSource to fetch snippets from.
         */
        public SnippetListBuilder setDataSource(OoiDataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * Set a DataSource that returns a list already set initially.
         */
        public SnippetListBuilder setDataSourceFromList(List<String> ids) {
            // Wraps the given ids in an IdListDataSource without a limit.
            this.dataSource = new IdListDataSource(ids);
            return this;
        }

        /**
         * Set a DataSource that returns a list already set initially.
         */
        public SnippetListBuilder setDataSourceFromListWithLimit(List<String> ids, int limit) {
            this.dataSource = new IdListDataSource(ids);
            // The limit is set on the new data source after it is created.
            this.dataSource.setLimit(limit);
            return this;
        }

        /**
         * Set a DataSource that is created from a string.
         */
        public SnippetListBuilder setDataSourceFromString(String value) {
            // Wraps the string in a StringDataSource.
            this.dataSource = new StringDataSource(value);
            return this;
        }

        /**
         * Set a DataSource that gets data from a filter.
         */
        public SnippetListBuilder setDataSourceFromFilter(FilterQueryX filterQuery) {
            // A FilterDataSource whose filter has a query makes getDataSourceHasFilter return
            // true.
            this.dataSource = new FilterDataSource(filterQuery);
            return this;
        }

        /**
         * Set a DataSource that gets data from a content query.
         */
        public SnippetListBuilder setDataSourceFromContentQuery(ContentQuery contentQuery) {
            this.dataSource = new ContentQueryDataSource(contentQuery);
            return this;
        }

        /**
         * Set a DataSource that gets data from a related query.
         */
        public SnippetListBuilder setDataSourceFromRelatedQuery(RelatedQuery relatedQuery) {
            this.dataSource = new RelatedQueryDataSource(relatedQuery);
            return this;
        }

        /**
         * Set a DataSource that gets data from a repository query.
         */
        public SnippetListBuilder setDataSourceFromRepositoryQuery(RepositoryQuery repositoryQuery) {
            this.dataSource = new RepositoryQueryDataSource(repositoryQuery);
            return this;
        }

        /**
         * Set a DataSource that gets data from a repository query with limit.
         */
        public SnippetListBuilder setDataSourceFromRepositoryQueryWithLimit(RepositoryQuery query, int withLimit) {
            this.dataSource = new RepositoryQueryDataSource(query);
            // Same as setDataSourceFromRepositoryQuery, with a limit set on the new data source.
            this.dataSource.setLimit(withLimit);
            return this;
        }

        /**
         * Set a DataSource that is configured by two flags.
         */
        public SnippetListBuilder setDataSourceFromFlags(boolean bookmarked, boolean synced) {
            // Both flags go to the FlagsDataSource as they are.
            this.dataSource = new FlagsDataSource(bookmarked, synced);
            return this;
        }

        /**
         * Set a DataSource that gets data from an avalanche report query with limit.
         */
        public SnippetListBuilder setDataSourceFromAvalancheQuery(AvalancheReportQuery query, int withLimit) {
            this.dataSource = new AvalancheReportDataSource(query);
            // The limit is set on the AvalancheReportDataSource after it is created.
            this.dataSource.setLimit(withLimit);
            return this;
        }

        /**
         * Set a DataSource that gets data from a project baskets query.
         */
        public SnippetListBuilder setDataSourceFromProjectBaskets(ProjectBasketsQuery query) {
            this.dataSource = new ProjectBasketsDataSource(query);
            return this;
        }

        /**
         * Set a DataSource that shows a list of images.
         */
        public SnippetListBuilder setImages(List<Image> images) {
            // Wraps the images in an ImageListDataSource.
            this.dataSource = new ImageListDataSource(images);
            return this;
        }

        /**
         * Sets the snippet layout mode.
         */
        public SnippetListBuilder setMode(int mode) {
            // Stores the raw mode; the fragment converts it with toListMode in onCreate.
            this.mode = mode;
            return this;
        }

        /**
         * Sets a custom background color using a color resource ID.
         */
        public SnippetListBuilder setBackgroundColor(int backgroundColor) {
            // Takes a color resource id; 0 leaves the background unchanged.
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Enable snapping on overflowing items.
         */
        public SnippetListBuilder setItemSnappingEnabled(boolean itemSnappingEnabled) {
            this.itemSnappingEnabled = itemSnappingEnabled;
            return this;
        }

        /**
         * Enable nested scrolling.
         *
         * @see RecyclerView#setNestedScrollingEnabled
         */
        public SnippetListBuilder setNestedScrollingEnabled(boolean nestedScrollingEnabled) {
            this.nestedScrollingEnabled = nestedScrollingEnabled;
            return this;
        }

        /**
         * Allow clicks and long clicks on items.
         */
        public SnippetListBuilder setItemsClickableAndLongClickable(boolean itemsClickableAndLongClickable) {
            // Sets both flags to the same value.
            return setItemsClickableAndLongClickable(itemsClickableAndLongClickable, itemsClickableAndLongClickable);
        }

        /**
         * Allow clicks and long clicks on items separately.
         */
        public SnippetListBuilder setItemsClickableAndLongClickable(boolean itemClickable, boolean longClickable) {
            this.itemsClickable = itemClickable;
            this.itemsLongClickable = longClickable;
            return this;
        }

        /**
         * Set custom padding values for individual items.
         */
        public SnippetListBuilder setItemPadding(@Nullable int[] itemPadding) {
            this.itemPadding = itemPadding;
            return this;
        }

        /**
         * Configuration to use for empty state view.
         */
        public SnippetListBuilder setEmptyViewConfiguration(EmptyStateBuilder emptyViewConfiguration) {
            this.emptyViewConfiguration = emptyViewConfiguration;
            return this;
        }

        /**
         * Configure the fragment action menus.
         */
        public SnippetListBuilder setActionMenus(int... actionMenus) {
            // Called with no arguments this stores an empty array rather than null, so an empty
            // menu list is still written to the bundle, unlike clearActionMenus.
            this.actionMenus = actionMenus;
            return this;
        }

        /**
         * Do not show action menus.
         */
        public SnippetListBuilder clearActionMenus() {
            this.actionMenus = null;
            return this;
        }

        /**
         * Swipe down to update.
         */
        public SnippetListBuilder setSwipeToRefresh(boolean swipeToRefresh) {
            this.swipeToRefresh = swipeToRefresh;
            return this;
        }

        public SnippetListBuilder setEnableAds(boolean enableAds) {
            this.enableAds = enableAds;
            return this;
        }

        public SnippetListBuilder setMaxVisibleItems(int maxVisibleItems) {
            this.maxVisibleItems = maxVisibleItems;
            return this;
        }

        /**
         * Build a bundle that contains the selected values of this builder.
         *
         * @return a new {@link Bundle} with the values from this builder
         */
        public Bundle toBundle() {
            // Primitive settings are always written. Nullable ones are only written when set, so
            // reading them back gives null and the fragment falls back to its defaults.
            Bundle args = new Bundle();
            args.putInt(ARGUMENT_ORIENTATION, orientation);
            if (dataSource != null) {
                args.putParcelable(ARGUMENT_DATA_SOURCE, dataSource);
            }
            args.putInt(ARGUMENT_MODE, mode);
            args.putInt(ARGUMENT_BACKGROUND_COLOR, backgroundColor);
            args.putBoolean(ARGUMENT_ITEM_SNAPPING_ENABLED, itemSnappingEnabled);
            args.putBoolean(ARGUMENT_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled);
            args.putBoolean(ARGUMENT_ITEMS_CLICKABLE, itemsClickable);
            args.putBoolean(ARGUMENT_ITEMS_LONG_CLICKABLE, itemsLongClickable);
            args.putBoolean(ARGUMENT_SWIPE_TO_REFRESH, swipeToRefresh);
            args.putBoolean(ARGUMENT_ENABLE_ADS, enableAds);
            args.putInt(ARGUMENT_MAX_VISIBLE_ITEMS, maxVisibleItems);

            if (itemPadding != null) {
                args.putIntArray(ARGUMENT_ITEM_PADDING, itemPadding);
            }
            if (recyclerViewPadding != null) {
                args.putIntArray(ARGUMENT_RECYCLERVIEW_PADDING, recyclerViewPadding);
            }
            if (emptyViewConfiguration != null) {
                args.putParcelable(ARGUMENT_EMPTY_VIEW_CONFIGURATION, emptyViewConfiguration);
            }
            if (actionMenus != null) {
                args.putIntArray(ARGUMENT_ACTION_MENUS, actionMenus);
            }

            return args;
        }

        /**
         * Return a new instance with previously filled arguments.
         */
        public SnippetListFragment build() {
            SnippetListFragment fragment = new SnippetListFragment();
            // The arguments are set before the fragment is attached, so onCreate can read them on
            // the first creation.
            fragment.setArguments(toBundle());
            return fragment;
        }

        /**
         * Get the data source of the current builder.
         */
        @Nullable
        public OoiDataSource getDataSource() {
            // May be null when no data source was set, or when a bundle without one was read.
            return dataSource;
        }

        /**
         * Get the menu resources to be used for the action menu.
         */
        public int[] getActionMenus() {
            // May be null after clearActionMenus or when read from a bundle without action menus.
            return actionMenus;
        }

        /**
         * @see #setItemsClickableAndLongClickable(boolean)
         */
        public boolean isItemsClickable() {
            return itemsClickable;
        }

        /**
         * @see #setItemsClickableAndLongClickable(boolean)
         */
        public boolean isItemsLongClickable() {
            return itemsLongClickable;
        }
    }

    /**
     * Listener for item result events.
     */
    public interface ResultListener2 {
        /**
         * Called from onDataLoaded with each loaded PagerData, after the refresh indicator has
         * stopped.
         */
        void onResult(SnippetListFragment fragment, PagerData<OoiSnippet> content);
    }

    /**
     * Listener for item info events.
     */
    public interface ItemInfoListener {
        /**
         * Called from onSnippetClick with the clicked snippet.
         */
        void onItemInfo(SnippetListFragment fragment, OoiSnippet item);
    }

    /**
     * Listener that decides whether items may be clicked.
     */
    public interface ItemClickListener {
        /**
         * Allow single click events.
         */
        boolean canClick(SnippetListFragment f, OoiSnippet item);

        /**
         * Allow long click events.
         */
        boolean canLongClick(SnippetListFragment f, OoiSnippet item);
    }

    /**
     * Listener for action mode callbacks.
     */
    public interface ActionModeListener {
        /**
         * @see ActionMode.Callback#onActionItemClicked(ActionMode, MenuItem)
         */
        boolean onActionItemSelected(SnippetListFragment f, ActionMode mode, MenuItem item);
    }

    /**
     * Callback for position changes of the current item.
     */
    public interface PositionListener {
        /**
         * Called only while item snapping is on, when scrolling becomes idle, with the first
         * completely visible snippet and its adapter position.
         */
        void onPositionChanged(SnippetListFragment f, OoiSnippet item, int position);
    }
}
