/*
 * Lets the user pick the map in a RecyclerView: a header, every base map the user maps offer, then
 * the styles and overlays of the currently selected base map. The lists items, actions and
 * selected are filled in step, so one index names a row, the Runnable a tap runs and whether the
 * row is marked as chosen; the adapter reads them by that index. They are rebuilt from scratch
 * whenever the activity's user maps change and after each accepted tap.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.showcase.BillingViewModel;
import com.zendelix.showcase.framework.adapter.ViewHolderBase;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.map.style.MapLayerSettings;
import com.zendelix.showcase.map.style.MapStyle;
import com.zendelix.showcase.map.style.UserMaps;
import com.zendelix.showcase.viewmodel.MapBoxViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The map layer selection: the base maps, the styles of the selected base map and its overlays,
 * each with its pro or pay badge. A tap selects a base map or style, or switches an overlay; items
 * the user may not open are shown dimmed and cannot be selected.
 */
public class MapLayerBanner extends BaseDialogFragment {

    /**
     * Parallel to actions and selected: all three grow only together in add and are cleared
     * together, so any index valid in one is valid in the others.
     */
    private final List<MapItem> items = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    private final List<Boolean> selected = new ArrayList<>();
    /**
     * The last emitted value, kept so a tap can rebuild the list without waiting for a new
     * emission; null leaves the list empty.
     */
    @Nullable
    private UserMaps userMaps;
    private RecyclerView list;

    public static MapLayerBanner newInstance(Context context) {
        return new MapLayerBanner();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Both view models come from the activity, so this dialog sees the same user maps and
        // billing state as the activity's other fragments.
        list.setAdapter(new Adapter(OAGlide.with(this), new ViewModelProvider(requireActivity()).get(BillingViewModel.class)));
        new ViewModelProvider(requireActivity()).get(MapBoxViewModel.class).userMaps()
                .observe(getViewLifecycleOwner(), this::onUserMapsChanged);
        return list;
    }

    /**
     * Rebuilds every row; without user maps, a current style or a selected base map, the three
     * lists stay empty and the adapter is still refreshed so it shows nothing.
     */
    private void onUserMapsChanged(@Nullable UserMaps userMaps) {
        this.userMaps = userMaps;
        items.clear();
        actions.clear();
        selected.clear();
        MapStyle current = userMaps != null ? userMaps.getMapStyle(requireContext()) : null;
        if (userMaps != null && current != null && current.getBase() != null) {
            MapLayerSettings settings = MapLayerSettings.from(requireContext());
            BaseMap selectedBase = current.getBase();
            add(new HeaderItem(R.string.map), null, false);
            for (BaseMap baseMap : userMaps.getBaseMaps()) {
                BaseMapItem item = new BaseMapItem(userMaps, baseMap);
                // With the shown UserMaps.hasAccess, any base map carrying a pay feature stays
                // disabled, and a pro one is enabled only for a pro user.
                item.setEnabled(userMaps.hasAccess(baseMap.getProFeature(), baseMap.getPayFeature()));
                // Selecting a base map passes no style name; a base map counts as chosen when its
                // name equals the current base map's name.
                add(item, () -> settings.trySetBaseMapAndStyle(userMaps, baseMap.getName(), null),
                        baseMap.getName().equals(selectedBase.getName()));
            }
            for (BaseMapStyle style : selectedBase.getStyles()) {
                // A style without a URL gets an empty string; the last argument is 1 for a pro
                // style and 0 otherwise.
                ActivityLayerItem item = new ActivityLayerItem(style.getStyleName().mRawValue, style.getTitle(), null, null,
                        style.getUrl() != null ? style.getUrl() : "", style.getProFeature() ? 1 : 0);
                item.setEnabled(userMaps.hasAccess(style.getProFeature()));
                add(item, () -> settings.trySetBaseMapAndStyle(userMaps, selectedBase.getName(), style.getStyleName()),
                        current.getBaseStyle() != null && current.getBaseStyle().getStyleName() == style.getStyleName());
            }
            for (BaseMapOverlay overlay : selectedBase.getOverlays()) {
                // Read once per rebuild and captured by the action, which requests the opposite
                // state; since each accepted tap rebuilds, the next tap sees the new state.
                boolean on = current.getOverlays().contains(overlay.getOverlayName());
                AdditionalLayerItem item = new AdditionalLayerItem(overlay.getOverlayName().mRawValue, overlay.getTitle(), null, null,
                        "", overlay.getProFeature() ? 1 : 0);
                item.setEnabled(userMaps.hasAccess(overlay.getProFeature(), overlay.getPayFeature()));
                add(item, () -> settings.trySetOverlayEnabledState(userMaps, overlay.getOverlayName(), !on), on);
            }
        }
        if (list != null && list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    private void add(MapItem item, @Nullable Runnable action, boolean isSelected) {
        // marked usable: MapItemViewHolder draws it at full strength with a checked badge
        item.setProFeature(item.isEnabled());
        items.add(item);
        actions.add(action);
        selected.add(isSelected);
    }

    /**
     * Runs the item's selection when the user may open it; the list follows the changed settings.
     */
    private void onItemClicked(int position) {
        // A holder no longer tied to a row reports NO_POSITION, which would fail as a list index.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Runnable action = actions.get(position);
        // The header has no action and disabled items ignore taps, so neither changes the
        // settings.
        if (action != null && items.get(position).isEnabled()) {
            action.run();
            // Rebuilds right away from the kept user maps so the marks follow the settings the
            // action just wrote.
            onUserMapsChanged(userMaps);
        }
    }

    private final class Adapter extends RecyclerView.Adapter<ViewHolderBase<MapItem>> {

        private final GlideRequests glide;
        private final BillingViewModel availability;

        Adapter(GlideRequests glide, BillingViewModel availability) {
            this.glide = glide;
            this.availability = availability;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType().getId();
        }

        @NonNull
        @Override
        public ViewHolderBase<MapItem> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            switch (MapItem.MapItemType.fromId(viewType)) {
                case BASE_MAP:
                    return BaseMapItem.createHolder(context, glide, parent, MapLayerBanner.this, availability);
                case ACTIVITY_LAYER:
                    return ActivityLayerItem.createHolder(context, glide, parent, MapLayerBanner.this, availability);
                case ADDITIONAL_LAYER:
                    return AdditionalLayerItem.createHolder(context, glide, parent, MapLayerBanner.this, availability);
                // Headers, and any id not matched above, get a header holder, which receives
                // neither this fragment nor the billing view model.
                default:
                    return HeaderItem.createHolder(context, glide, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolderBase<MapItem> holder, int position) {
            MapItem item = items.get(position);
            holder.bind(item);
            holder.bindSelection(item, selected.get(position));
            // The position is read at click time rather than captured at bind time, so it stays
            // correct after the rows change.
            holder.itemView.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
