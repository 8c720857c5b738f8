/*
 * Hosts a Mapbox MapView in a FrameLayout with a scale bar above it, and feeds it from LiveData:
 * user maps choose the style, map content and the activity's module map data supply layers, and
 * compass data supplies the heading. Until onMapReady runs, every map call is skipped or queued;
 * onMapReady then sets gestures and padding, places the camera, registers the gesture and camera
 * listeners, applies the style and answers the queued controller requests. Layers are drawn only
 * after the current style has finished loading, so renderLayers runs both when content changes and
 * from the style's load callback. Taps search the module's layers, then the map content, and fall
 * back to the parent fragment's map handlers; long presses first offer the point to the drag
 * helper. The inner Controller works on the same fields and throws once the map is gone.
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.zendelix.framework.LastKnownLocations;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.location.FastLocationLiveData;
import com.zendelix.showcase.OAApplication;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.showcase.framework.MapActionButton;
import com.zendelix.showcase.geocoding.GeoFactory;
import com.zendelix.showcase.livedata.MapContentLiveData;
import com.zendelix.showcase.livedata.OfflineMapsLiveData;
import com.zendelix.showcase.map.content.GeoJsonContent;
import com.zendelix.showcase.map.content.MapContent;
import com.zendelix.showcase.map.geojson.FeatureFactory;
import com.zendelix.showcase.map.geojson.MapFeature;
import com.zendelix.showcase.map.geojson.MapFeatureFactory;
import com.zendelix.showcase.map.geojson.SnippetLayerManager;
import com.zendelix.showcase.map.geojson.TapResult;
import com.zendelix.showcase.map.style.MapLayerSettings;
import com.zendelix.showcase.map.style.MapStyle;
import com.zendelix.showcase.map.style.UserMaps;
import com.zendelix.showcase.offline.OfflineSettings;
import com.zendelix.showcase.mapdata.CompassData;
import com.zendelix.showcase.viewmodel.MapBoxViewModel;
import com.zendelix.showcase.viewmodel.MapViewModel;
import com.zendelix.showcase.wear.WearMapProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The map itself (Mapbox's MapView): shows the selected map style with the map content (My Map,
 * buddy beacons, avalanche reports, offline areas) and the snippets of the open module, resolves
 * taps, long presses and drags on them, and reports camera, style and compass changes to its
 * parent (MapListener, SnippetListener). Modules reach it through its {@link MapBoxController}.
 */
public class MapBoxFragment extends androidx.fragment.app.Fragment implements MarkerDragAndDropHelper.Callback {

    /**
     * Argument key read by isInteractive; a fragment with no arguments, or without this key,
     * counts as interactive.
     */
    private static final String ARG_INTERACTIVE = "interactive";
    /**
     * Zoom for the first camera position, used for the last known location and for the app's
     * region alike.
     */
    private static final int INITIAL_ZOOM = 10;

    /**
     * Map events; the parent fragment implements this.
     */
    public interface MapListener {
        void onCompassChanged(MapBoxFragment mapBoxFragment, CompassData compassData);

        /**
         * The returned value becomes onMapClick's result, which tells Mapbox whether the click was
         * consumed.
         */
        boolean onMapClicked(MapBoxFragment mapBoxFragment, LatLng latLng);

        boolean onMapLongPressed(MapBoxFragment mapBoxFragment, LatLng latLng);

        /**
         * Called from followLocation each time the camera is moved to a followed fix.
         */
        void onLocationChanged(MapBoxFragment mapBoxFragment, Location location);

        void onMapStyleChanged(MapBoxFragment mapBoxFragment, MapStyle mapStyle);

        /**
         * Called by setTrackingMode with the new mode, including NONE.
         */
        void onLayerChangedOnMap(MapBoxFragment mapBoxFragment, TrackingMode trackingMode);

        void onCameraIdle(MapBoxFragment mapBoxFragment);

        /**
         * Called on every camera move and again from onCameraIdle, with the bounds of the visible
         * region.
         */
        void onCameraChanged(MapBoxFragment mapBoxFragment, CameraPosition position, LatLngBounds latLngBounds);

        /**
         * onCameraIdle reports true once the current style has loaded.
         */
        void onOfflineAvailabilityChanged(MapBoxFragment mapBoxFragment, boolean available);

        /**
         * True only when downloaded offline maps for the current style's URL cover the visible
         * bounds.
         */
        void onOfflineStateChanged(MapBoxFragment mapBoxFragment, boolean activated);

        /**
         * Fired only for camera moves that a gesture started, not for moves made by code.
         */
        void onMapScroll(MapBoxFragment mapBoxFragment);

        /**
         * Fired right after onCameraChanged, once the scale bar holds the new scale.
         */
        void onMapScale(MapBoxFragment mapBoxFragment);
    }

    /**
     * Events on the snippets, segments and markers of the map; the parent fragment implements
     * this.
     */
    public interface SnippetListener {
        void onSnippetClicked(MapBoxFragment mapBoxFragment, OoiSnippet snippet);

        /**
         * The returned value is passed straight back to Mapbox as the long press result.
         */
        boolean onSnippetLongPressed(MapBoxFragment mapBoxFragment, OoiSnippet snippet, LatLng latLng);

        /**
         * Reached from onGeoJsonMarkerDragged once the drag helper has finished a drag.
         */
        void onSnippetDragged(MapBoxFragment mapBoxFragment, OoiSnippet snippet, LatLng from, LatLng to);

        void onSegmentClicked(MapBoxFragment mapBoxFragment, Segment segment, LatLng latLng);

        /**
         * Receives the snippets of a tapped cluster together with the tapped point.
         */
        void onSnippetsClicked(MapBoxFragment mapBoxFragment, LatLng latLng, List<OoiSnippet> snippets);

        void onSnippetInfoClicked(MapBoxFragment mapBoxFragment, OoiSnippet snippet);

        void onSegmentLongClicked(MapBoxFragment mapBoxFragment, Segment segment, LatLng latLng);

        void onSnippetsLongClicked(MapBoxFragment mapBoxFragment, LatLng latLng, List<OoiSnippet> snippets);

        View getSnippetInfoView(MapBoxFragment mapBoxFragment, OoiSnippet snippet);

        void onSnippetInfoLongClicked(MapBoxFragment mapBoxFragment, OoiSnippet snippet);

        void onSnippetInfoWindowClosed(MapBoxFragment mapBoxFragment, OoiSnippet snippet);

        void onMarkerClicked(MapBoxFragment mapBoxFragment, String refId, Marker marker);

        View getMarkerInfoView(MapBoxFragment mapBoxFragment, String refId, Marker marker);

        void onMarkerInfoWindowClicked(MapBoxFragment mapBoxFragment, String refId, Marker marker);

        void onMarkerInfoWindowLongClicked(MapBoxFragment mapBoxFragment, String refId, Marker marker);
    }

    /**
     * Locations that come from elsewhere than the device (e.g. the track recorder).
     */
    public interface ExternalLocationSource {
        /**
         * May return null, or a LiveData without a value; followLocation then uses the device's
         * last known location.
         */
        @Nullable
        LiveData<Location> getLiveData();

        /**
         * An inactive source is ignored by followLocation even if it holds a location.
         */
        boolean isActive();
    }

    /**
     * The map's camera state that modules may reset.
     */
    public static final class Configuration {
        /**
         * The only state carried; getConfiguration takes a snapshot, applyConfiguration puts it
         * back through setTrackingMode.
         */
        private final TrackingMode trackingMode;

        /**
         * Package-private, so modules get instances only from getConfiguration or reset.
         */
        Configuration(TrackingMode trackingMode) {
            this.trackingMode = trackingMode;
        }

        public TrackingMode getTrackingMode() {
            return trackingMode;
        }

        /**
         * The same configuration without location tracking, so that the camera stays where it is
         * moved.
         */
        public Configuration reset() {
            return new Configuration(TrackingMode.NONE);
        }
    }

    /**
     * What modules do with the map.
     */
    public interface MapBoxController {
        void resetNorth();

        /**
         * Like the other members that read the camera, this throws IllegalStateException while the
         * map is not ready.
         */
        double getZoom();

        ApiLocation getCenter();

        /**
         * Null before the map is ready and after the view is destroyed.
         */
        @Nullable
        BoundingBox getVisibleBounds();

        /**
         * Metres per screen pixel (dp) at the latitude.
         */
        double getZoomFactor(double latitude);

        /**
         * Stays true until the first camera move started by a gesture.
         */
        boolean isInitialLoad();

        void setScaleEnabled(boolean enabled);

        void setCompassEnabled(boolean enabled);

        Configuration getConfiguration();

        void applyConfiguration(Configuration configuration);

        TrackingMode getTrackingMode();

        void setTrackingMode(TrackingMode trackingMode);

        /** The position to follow while the source is active (e.g. the track recorder's); null: the device's. */
        void setExternalLocationSource(@Nullable ExternalLocationSource source);

        void moveCamera(CameraPosition position);

        void moveCamera(ApiLocation location);

        void moveCameraToBounds(BoundingBox boundingBox);

        void moveTo(ApiLocation location);

        void zoomTo(BoundingBox boundingBox);

        /**
         * A null box does nothing; otherwise tracking stops and the camera animates to the box.
         */
        void showFeature(@Nullable BoundingBox boundingBox);

        void showDetailed(OoiDetailed detailed, boolean animated);

        /**
         * Null padding means zero insets; the callback goes to Mapbox with the camera update.
         */
        void fitBounds(BoundingBox boundingBox, boolean animated, @Nullable int[] padding,
                @Nullable MapboxMap.CancelableCallback callback);

        SnippetLayerManager getSnippetLayerManager();

        void addLayer(SnippetLayerManager.Builder builder);

        GeoJsonContent getGeoJsonContent();

        /**
         * Removed snippets leave the map; updated ones replace their earlier features.
         */
        void setGeoJsonContent(GeoJsonContent content);

        /**
         * The choice is saved in the layer settings and the style is then recomputed from the user
         * maps.
         */
        void setOverlayEnabled(BaseMapOverlay.Name overlay, boolean enabled);
    }

    /**
     * Created in onCreateView and destroyed in onDestroyView; the fragment's lifecycle calls are
     * forwarded to it.
     */
    private MapView mapView;
    private MapScaleView scaleView;
    /**
     * Set in onMapReady and cleared in onDestroyView; null means "not ready" to every guard in
     * this class.
     */
    @Nullable
    private MapboxMap mapboxMap;
    /**
     * The last style taken from the user maps; compared with equals so an unchanged style is not
     * loaded again.
     */
    @Nullable
    private MapStyle mapStyle;
    /**
     * False from the setStyle call until its callback runs; renderLayers and the offline check
     * wait for it.
     */
    private boolean styleLoaded;
    /**
     * Shared map content (My Map, beacons, reports, offline areas); null until the LiveData
     * delivers a value.
     */
    @Nullable
    private MapContent mapContent;
    /**
     * The module's layers; the controller hands this same object out and edits it through
     * builders.
     */
    private final MapContent snippetLayerManager = new MapContent();
    /**
     * Fed from the compass LiveData; its last heading turns the camera in FOLLOW_WITH_HEADING.
     */
    private final OACompassEngine compassEngine = new OACompassEngine();
    private final Controller controller = new Controller();
    /**
     * Controller requests made before the map is ready; onMapReady answers and empties the list.
     */
    private final List<ResultListener<MapBoxController>> pendingControllerRequests = new ArrayList<>();
    /**
     * Read by fixObserver and followLocation; changed only through the controller's
     * setTrackingMode.
     */
    private TrackingMode trackingMode = TrackingMode.NONE;
    @Nullable
    private ExternalLocationSource externalLocationSource;
    /**
     * Cleared by the first gesture-started camera move and never set again for this fragment.
     */
    private boolean initialLoad = true;
    /**
     * Order left, top, right, bottom; kept so onMapReady can apply padding set before the map
     * existed.
     */
    @Nullable
    private int[] padding;
    /**
     * Kept for the same reason as padding; scrolling also needs the map to be interactive.
     */
    private boolean scrollingEnabled = true;
    /**
     * Kept so a change in the layer settings or setOverlayEnabled can recompute the style from it.
     */
    @Nullable
    private UserMaps userMaps;

    /**
     * Interactive by default: gestures, taps, content and compass all active.
     */
    public static MapBoxFragment newInstance() {
        return newInstance(true);
    }

    /**
     * @param interactive false for a static map (no gestures, no taps)
     */
    public static MapBoxFragment newInstance(boolean interactive) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_INTERACTIVE, interactive);
        MapBoxFragment fragment = new MapBoxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isInteractive() {
        // Missing arguments count as interactive, just like a missing key.
        return getArguments() == null || getArguments().getBoolean(ARG_INTERACTIVE, true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Mapbox has to be set up before a MapView is constructed; the access token passed is
        // null.
        Mapbox.getInstance(requireContext().getApplicationContext(), null);
        FrameLayout root = new FrameLayout(requireContext());
        mapView = new MapView(requireContext());
        // The saved state reaches the MapView here; onSaveInstanceState writes it.
        mapView.onCreate(savedInstanceState);
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 120 by 24 dp, centred at the top of the map.
        scaleView = new MapScaleView(requireContext(), null);
        FrameLayout.LayoutParams scaleParams = new FrameLayout.LayoutParams(
                DisplayUtils.dpToPx(requireContext(), 120), DisplayUtils.dpToPx(requireContext(), 24),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // below the modules' top bars, like the map's buttons
        TypedValue bar = new TypedValue();
        // Resolves the theme's action bar height so the scale bar clears the modules' top bars.
        requireContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, bar, true);
        // Margin is 8 dp plus the bar height; for example, at density 2 with a 56 dp bar it is 16
        // + 112 = 128 px.
        scaleParams.topMargin = DisplayUtils.dpToPx(requireContext(), 8) + TypedValue.complexToDimensionPixelSize(bar.data, getResources().getDisplayMetrics());
        root.addView(scaleView, scaleParams);
        // The map arrives later on the main thread; until then mapboxMap stays null.
        mapView.getMapAsync(this::onMapReady);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so each map has its own user maps, content and compass streams.
        MapBoxViewModel viewModel = new ViewModelProvider(this).get(MapBoxViewModel.class);
        // Observed even on a static map, so a non-interactive map still gets its style.
        viewModel.userMaps().observe(getViewLifecycleOwner(), this::onUserMapsChanged);
        // A static map gets no content, compass or module data, and so draws only the base style.
        if (isInteractive()) {
            viewModel.mapContent().observe(getViewLifecycleOwner(), this::onMapContentChanged);
            viewModel.compass().observe(getViewLifecycleOwner(), this::onCompassChanged);
            // Scoped to the activity, so the open module and this map share the same map data.
            new ViewModelProvider(requireActivity()).get(MapViewModel.class).getMapData()
                    .observe(getViewLifecycleOwner(), this::onMapDataChanged);
        }
    }

    /**
     * Runs once the map exists; from here on the guards on mapboxMap let calls through.
     */
    private void onMapReady(@NonNull MapboxMap map) {
        mapboxMap = map;
        // All gestures first, since this call would otherwise override the scroll setting made
        // next.
        map.getUiSettings().setAllGesturesEnabled(isInteractive());
        // Scrolling needs both interactivity and the setScrollingEnabled flag.
        map.getUiSettings().setScrollGesturesEnabled(isInteractive() && scrollingEnabled);
        // Applies padding that setPadding stored before the map was ready.
        if (padding != null) {
            map.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
        // Starts at the last known device location; with none, the app's map area is used instead.
        Location last = LastKnownLocations.getLastKnownLocation(getContext());
        if (last != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(last.getLatitude(), last.getLongitude()), INITIAL_ZOOM));
        } else {
            // no known location: the app's region
            ApiLocation center = OAApplication.getMapArea(requireContext()).getCenter();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), INITIAL_ZOOM));
        }
        map.addOnMapClickListener(this::onMapClick);
        map.addOnMapLongClickListener(this::onMapLongClick);
        // Only moves that a gesture started end the initial load; camera moves made by code leave
        // it true.
        map.addOnCameraMoveStartedListener(reason -> {
            if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                initialLoad = false;
                MapListener listener = mapListener();
                if (listener != null) {
                    listener.onMapScroll(this);
                }
            }
        });
        map.addOnCameraMoveListener(this::onCameraMove);
        map.addOnCameraIdleListener(this::onCameraIdle);
        // The style may have arrived before the map did; applyStyle returned early then and runs
        // now.
        applyStyle();
        // Copied and cleared before the callbacks run, so each queued request is answered exactly
        // once.
        List<ResultListener<MapBoxController>> requests = new ArrayList<>(pendingControllerRequests);
        pendingControllerRequests.clear();
        for (ResultListener<MapBoxController> request : requests) {
            request.onResult(controller);
        }
    }

    // ---- style and content

    private void onUserMapsChanged(@Nullable UserMaps userMaps) {
        // Kept even when the style is unchanged, since later recomputations start from it.
        this.userMaps = userMaps;
        // A null style leaves the current style in place.
        MapStyle newStyle = userMaps != null ? userMaps.getMapStyle(requireContext()) : null;
        // An equal style is not set again, which would reload the style and drop all layers.
        if (newStyle != null && !newStyle.equals(mapStyle)) {
            mapStyle = newStyle;
            applyStyle();
        }
    }

    private void applyStyle() {
        if (mapboxMap == null || mapStyle == null) {
            return;
        }
        // Captured so the callback can tell whether a newer style replaced this one in the
        // meantime.
        final MapStyle style = mapStyle;
        final String url = style.getStyle(requireContext());
        // Blocks renderLayers and the offline report until the new style has loaded.
        styleLoaded = false;
        mapboxMap.setStyle(new Style.Builder().fromUri(url), loaded -> {
            // The identity check drops a stale callback from an earlier setStyle; a detached
            // fragment is skipped too.
            if (style != mapStyle || getContext() == null) {
                return;
            }
            styleLoaded = true;
            Application application = requireActivity().getApplication();
            MapContentLiveData contentLiveData = MapContentLiveData.Companion.getInstance(application);
            // Buddy beacons only when the style lists that overlay; avalanche reports only on the
            // winter base style.
            contentLiveData.setBuddyBeaconEnabled(style.getOverlays().contains(BaseMapOverlay.Name.BUDDY_BEACON));
            contentLiveData.setAvalancheReportEnabled(style.getBaseStyle() != null
                    && style.getBaseStyle().getStyleName() == BaseMapStyle.Name.WINTER);
            // The layers are added now because setting a style removed those drawn before.
            renderLayers();
            MapListener listener = mapListener();
            if (listener != null) {
                listener.onMapStyleChanged(this, style);
            }
            WearMapProvider.onMapChanged(requireContext(), url);
            // Recomputes the scale and the offline availability for the new style.
            onCameraIdle();
        });
    }

    /**
     * Null content is stored but leaves earlier map content layers untouched; only the module's
     * layers are redrawn.
     */
    private void onMapContentChanged(@Nullable MapContent content) {
        mapContent = content;
        renderLayers();
    }

    /**
     * The open module's snippets, segments and objects (MapViewModel.mapData) replace what the
     * map showed of them before.
     */
    private void onMapDataChanged(@Nullable MapViewModel.MapData data) {
        // Each call starts a new builder, so the new data replaces what the map showed before.
        SnippetLayerManager.Builder builder = snippetLayerManager.newBuilder().build();
        if (data != null) {
            // Snippets and detailed objects exclude their ids first so their old features are
            // replaced, not doubled; segments are added without exclusion.
            addAll(builder, data.getSnippets(), Kind.SNIPPET);
            addAll(builder, data.getSegments(), Kind.SEGMENT);
            addAll(builder, data.getDetailedObjects(), Kind.DETAILED);
        }
        // Applies the builder on the main thread and redraws the layers.
        controller.addLayer(builder);
    }

    /**
     * Tells addAll how to cast the map keys, which the generic type does not carry at run time.
     */
    private enum Kind { SNIPPET, SEGMENT, DETAILED }

    /**
     * A null map adds nothing; keys that do not match the kind throw ClassCastException.
     */
    private static <T> void addAll(SnippetLayerManager.Builder builder, @Nullable Map<T, List<MapFeature>> items, Kind kind) {
        if (items == null) {
            return;
        }
        for (Map.Entry<T, List<MapFeature>> entry : items.entrySet()) {
            switch (kind) {
                case SNIPPET:
                    OoiSnippet snippet = (OoiSnippet) entry.getKey();
                    builder.excludeSnippetId(snippet.getId()).addSnippet(snippet, entry.getValue());
                    break;
                case SEGMENT:
                    builder.addSegment((Segment) entry.getKey(), entry.getValue());
                    break;
                // Handles DETAILED.
                default:
                    OoiDetailed detailed = (OoiDetailed) entry.getKey();
                    builder.excludeDetailId(detailed.getId()).addDetailed(detailed, entry.getValue());
                    break;
            }
        }
    }

    /**
     * Waits for the map, a style and the end of its loading; callers re-run it when any of these
     * arrive.
     */
    private void renderLayers() {
        if (mapboxMap == null || mapStyle == null || !styleLoaded) {
            return;
        }
        if (mapContent != null) {
            // Map content and the module's layers are both redrawn into the current style on each
            // call.
            mapContent.updateLayers(this, mapStyle, mapboxMap, null);
        }
        snippetLayerManager.prepareLayers(requireContext());
        snippetLayerManager.updateLayers(this, mapStyle, mapboxMap, null);
    }

    /**
     * Null compass data is ignored; the engine is fed before the listener so the stored heading is
     * current.
     */
    private void onCompassChanged(@Nullable CompassData compassData) {
        if (compassData == null) {
            return;
        }
        compassEngine.provideData(compassData);
        MapListener listener = mapListener();
        if (listener != null) {
            listener.onCompassChanged(this, compassData);
        }
    }

    // ---- gestures

    private boolean onMapClick(@NonNull LatLng point) {
        if (mapboxMap == null) {
            return false;
        }
        TapResult tap = snippetLayerManager.findSnippetAt(mapboxMap, point);
        // Covers both a null and an empty result from the module's layers.
        if ((tap == null || tap.isEmpty()) && mapContent != null) {
            tap = mapContent.findSnippetAt(mapboxMap, point);
        }
        SnippetListener snippetListener = snippetListener();
        // Without a snippet listener, a hit falls through to the map listener as a plain click.
        if (tap != null && !tap.isEmpty() && snippetListener != null) {
            if (tap.getSelectedSnippet() != null) {
                snippetListener.onSnippetClicked(this, tap.getSelectedSnippet());
                return true;
            }
            if (tap.getSelectedSegment() != null) {
                snippetListener.onSegmentClicked(this, tap.getSelectedSegment(), point);
                return true;
            }
            if (tap.getClusterSnippets() != null) {
                snippetListener.onSnippetsClicked(this, point, tap.getClusterSnippets());
                return true;
            }
        }
        MapListener listener = mapListener();
        // False when no parent listener exists, so Mapbox treats the click as unhandled.
        return listener != null && listener.onMapClicked(this, point);
    }

    /**
     * The drag helper, built anew for each press, goes first; if it takes the press, no other
     * handler runs.
     */
    private boolean onMapLongClick(@NonNull LatLng point) {
        if (mapboxMap == null) {
            return false;
        }
        if (new MarkerDragAndDropHelper(requireContext(), mapboxMap, mapView, controller, this)
                .handleGeoJsonLongClick(snippetLayerManager, point)) {
            return true;
        }
        SnippetListener snippetListener = snippetListener();
        // Long presses search only the module's layers, not the map content.
        TapResult tap = snippetLayerManager.findSnippetAt(mapboxMap, point);
        if (tap != null && !tap.isEmpty() && snippetListener != null) {
            if (tap.getSelectedSnippet() != null) {
                return snippetListener.onSnippetLongPressed(this, tap.getSelectedSnippet(), point);
            }
            if (tap.getSelectedSegment() != null) {
                snippetListener.onSegmentLongClicked(this, tap.getSelectedSegment(), point);
                return true;
            }
            if (tap.getClusterSnippets() != null) {
                snippetListener.onSnippetsLongClicked(this, point, tap.getClusterSnippets());
                return true;
            }
        }
        MapListener listener = mapListener();
        return listener != null && listener.onMapLongPressed(this, point);
    }

    /**
     * Marker drags are only allowed on interactive maps.
     */
    @Override
    public boolean onGeoJsonMarkerWillDrag(@NonNull OoiSnippet snippet, @NonNull LatLng from) {
        return isInteractive();
    }

    /**
     * Hands the drop to the parent, which decides what the move means for the snippet.
     */
    @Override
    public void onGeoJsonMarkerDragged(@NonNull OoiSnippet snippet, @NonNull LatLng from, @NonNull LatLng to) {
        SnippetListener listener = snippetListener();
        if (listener != null) {
            listener.onSnippetDragged(this, snippet, from, to);
        }
    }

    // ---- camera

    private void onCameraMove() {
        if (mapboxMap == null) {
            return;
        }
        CameraPosition position = mapboxMap.getCameraPosition();
        scaleView.updateScale(mapboxMap.getProjection().getMetersPerPixelAtLatitude(position.target.getLatitude()));
        MapListener listener = mapListener();
        if (listener != null) {
            listener.onCameraChanged(this, position, mapboxMap.getProjection().getVisibleRegion().latLngBounds);
            listener.onMapScale(this);
        }
    }

    /**
     * Also tells whether offline maps cover the visible area of this style.
     */
    private void onCameraIdle() {
        if (mapboxMap == null || getContext() == null) {
            return;
        }
        // Makes sure the scale and camera reports match the final position.
        onCameraMove();
        MapListener listener = mapListener();
        if (listener == null) {
            return;
        }
        listener.onCameraIdle(this);
        BoundingBox bounds = getVisibleBounds();
        boolean available = styleLoaded && mapStyle != null;
        listener.onOfflineAvailabilityChanged(this, available);
        // The short circuit keeps mapStyle non-null by the time getStyle is called.
        listener.onOfflineStateChanged(this, available && bounds != null
                && !OfflineMapsLiveData.findDownloadedMapsFor(requireContext(), mapStyle.getStyle(requireContext()), bounds).isEmpty());
    }

    // ---- what the parent calls

    public boolean isMapReady() {
        return mapboxMap != null && styleLoaded;
    }

    /**
     * Hands the controller to the listener once the map is there (at once if it is).
     */
    public void requestController(ResultListener<MapBoxController> listener) {
        if (mapboxMap != null) {
            listener.onResult(controller);
        } else {
            pendingControllerRequests.add(listener);
        }
    }

    /**
     * Runs a map button's action; tracking the location needs the location permission, which is
     * asked for first.
     */
    public void performAction(MapActionButton.Listener listener) {
        // Runs the action only when hasLocationPermission returns true; otherwise nothing happens
        // here.
        if (LastKnownLocations.hasLocationPermission(this)) {
            requestController(listener::onMapAction);
        }
    }

    /**
     * Converts the visible region's Mapbox bounds into the SDK's bounding box.
     */
    @Nullable
    public BoundingBox getVisibleBounds() {
        if (mapboxMap == null) {
            return null;
        }
        return GeoFactory.bboxFromLatLngBounds(mapboxMap.getProjection().getVisibleRegion().latLngBounds);
    }

    /**
     * Stored first so onMapReady can apply it if the map is not there yet.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
        if (mapboxMap != null) {
            mapboxMap.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Stored for onMapReady; if the map exists, applied at once, still limited by isInteractive.
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setScrollGesturesEnabled(isInteractive() && enabled);
        }
    }

    @Nullable
    private MapListener mapListener() {
        // Looked up on each call; if the parent does not implement the interface, the event is
        // dropped.
        return getParentFragment() instanceof MapListener ? (MapListener) getParentFragment() : null;
    }

    @Nullable
    private SnippetListener snippetListener() {
        return getParentFragment() instanceof SnippetListener ? (SnippetListener) getParentFragment() : null;
    }

    /**
     * Stays registered after tracking returns to NONE, but then does nothing.
     */
    private final androidx.lifecycle.Observer<Location> fixObserver = fix -> {
        if (trackingMode != TrackingMode.NONE) {
            followLocation();
        }
    };

    /**
     * Uses the external source only when it is active and its LiveData holds a value; otherwise
     * the device's last known location.
     */
    private void followLocation() {
        ExternalLocationSource source = externalLocationSource;
        Location location = source != null && source.isActive() && source.getLiveData() != null
                && source.getLiveData().getValue() != null
                ? source.getLiveData().getValue() : LastKnownLocations.getLastKnownLocation(getContext());
        // Without a location or a map, the camera stays put and the parent is not told.
        if (location == null || mapboxMap == null) {
            return;
        }
        CameraPosition.Builder camera = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()));
        // FOLLOW_WITH_BEARING turns the camera only when the fix has a bearing;
        // FOLLOW_WITH_HEADING uses the compass engine's last heading.
        if (trackingMode == TrackingMode.FOLLOW_WITH_BEARING && location.hasBearing()) {
            camera.bearing(location.getBearing());
        } else if (trackingMode == TrackingMode.FOLLOW_WITH_HEADING) {
            camera.bearing(compassEngine.getLastHeading());
        }
        // Animated, so this move has no gesture reason and does not end the initial load.
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
        MapListener listener = mapListener();
        if (listener != null) {
            listener.onLocationChanged(this, location);
        }
    }

    // ---- lifecycle of the MapView

    /**
     * In offline mode the map reads only what is saved on the device.
     */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener offlineModeListener =
            (preferences, key) -> Mapbox.setConnected(!OfflineSettings.offlineModeEnabled(requireContext()));

    /** A base map, style or overlay chosen in the layer settings changes the map at once. */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener layerSettingsListener =
            (preferences, key) -> onUserMapsChanged(userMaps);

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        OfflineSettings.registerListener(requireContext(), offlineModeListener);
        // Applied once by hand, since registering a listener does not report the current setting.
        offlineModeListener.onSharedPreferenceChanged(null, null);
        // Layer settings changes recompute the style from the stored user maps.
        MapLayerSettings.registerListener(requireContext(), layerSettingsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment, mirroring onResume's order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Listeners go before the MapView stops, so no setting change reaches a stopped map.
        OfflineSettings.unregisterListener(requireContext(), offlineModeListener);
        MapLayerSettings.unregisterListener(requireContext(), layerSettingsListener);
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state may be saved when no view was created, so the MapView can be null here.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        // Clearing the map and the loaded flag makes later callbacks and guards skip, and the
        // controller throw.
        mapView.onDestroy();
        mapboxMap = null;
        styleLoaded = false;
        super.onDestroyView();
    }

    /**
     * Every call goes to the fragment's current map; calls that need the map fail while it is
     * missing.
     */
    private final class Controller implements MapBoxController {

        /**
         * Throws IllegalStateException while the map is not ready or after the view is destroyed.
         */
        private MapboxMap map() {
            if (mapboxMap == null) {
                throw new IllegalStateException("The map is not ready");
            }
            return mapboxMap;
        }

        @Override
        public void resetNorth() {
            map().resetNorth();
        }

        @Override
        public double getZoom() {
            return map().getCameraPosition().zoom;
        }

        @Override
        public ApiLocation getCenter() {
            LatLng target = map().getCameraPosition().target;
            return new ApiLocation(target.getLatitude(), target.getLongitude());
        }

        @Nullable
        @Override
        public BoundingBox getVisibleBounds() {
            return MapBoxFragment.this.getVisibleBounds();
        }

        @Override
        public double getZoomFactor(double latitude) {
            return map().getProjection().getMetersPerPixelAtLatitude(latitude);
        }

        @Override
        public boolean isInitialLoad() {
            return initialLoad;
        }

        /**
         * Only the overlay view changes; the scale keeps updating while it is hidden.
         */
        @Override
        public void setScaleEnabled(boolean enabled) {
            scaleView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setCompassEnabled(boolean enabled) {
            map().getUiSettings().setCompassEnabled(enabled);
        }

        @Override
        public Configuration getConfiguration() {
            // A snapshot of the current mode; later changes do not affect it.
            return new Configuration(trackingMode);
        }

        @Override
        public void applyConfiguration(Configuration configuration) {
            setTrackingMode(configuration.getTrackingMode());
        }

        @Override
        public TrackingMode getTrackingMode() {
            return trackingMode;
        }

        /**
         * Tracking starts by following the current location at once and then follows each new fix.
         */
        @Override
        public void setTrackingMode(TrackingMode mode) {
            trackingMode = mode;
            MapListener listener = mapListener();
            if (listener != null) {
                listener.onLayerChangedOnMap(MapBoxFragment.this, mode);
            }
            if (mode != TrackingMode.NONE) {
                // later fixes move the camera as long as the mode lasts
                if (getView() != null) {
                    FastLocationLiveData fixes = FastLocationLiveData.Companion.getInstance(requireContext());
                    fixes.observe(getViewLifecycleOwner(), fixObserver);
                    // observed before the permission was granted, it asks for the fixes now
                    fixes.startLocationRequests();
                }
                // Moves the camera now instead of waiting for the next fix.
                followLocation();
            }
        }

        @Override
        public void setExternalLocationSource(@Nullable ExternalLocationSource source) {
            externalLocationSource = source;
        }

        @Override
        public void moveCamera(CameraPosition position) {
            map().moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        @Override
        public void moveCamera(ApiLocation location) {
            map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }

        @Override
        public void moveCameraToBounds(BoundingBox boundingBox) {
            // Jumps without animation and without insets.
            fitBounds(boundingBox, false, null, null);
        }

        @Override
        public void moveTo(ApiLocation location) {
            map().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }

        @Override
        public void zoomTo(BoundingBox boundingBox) {
            fitBounds(boundingBox, true, null, null);
        }

        @Override
        public void showFeature(@Nullable BoundingBox boundingBox) {
            if (boundingBox != null) {
                // Tracking stops first so later fixes do not pull the camera away from the
                // feature.
                setTrackingMode(TrackingMode.NONE);
                fitBounds(boundingBox, true, null, null);
            }
        }

        @Override
        public void showDetailed(OoiDetailed detailed, boolean animated) {
            // A detailed object without a box leaves the camera unchanged.
            BoundingBox bounds = MapFeatureFactory.boundingBoxOf(detailed);
            if (bounds != null) {
                fitBounds(bounds, animated, null, null);
            }
        }

        @Override
        public void fitBounds(BoundingBox boundingBox, boolean animated, @Nullable int[] insets,
                @Nullable MapboxMap.CancelableCallback callback) {
            // Null insets become zero on all four edges.
            LatLngBounds bounds = GeoFactory.latLngBoundsFromBbox(boundingBox);
            int[] edges = insets != null ? insets : new int[]{0, 0, 0, 0};
            CameraPosition camera = map().getCameraForLatLngBounds(bounds, edges);
            // When Mapbox finds no camera for the bounds, nothing moves and the callback is not
            // called.
            if (camera == null) {
                return;
            }
            if (animated) {
                map().animateCamera(CameraUpdateFactory.newCameraPosition(camera), callback);
            } else {
                map().moveCamera(CameraUpdateFactory.newCameraPosition(camera), callback);
            }
        }

        @Override
        public SnippetLayerManager getSnippetLayerManager() {
            return snippetLayerManager;
        }

        @Override
        public void addLayer(SnippetLayerManager.Builder builder) {
            // A detached fragment ignores the builder.
            if (getContext() == null) {
                return;
            }
            // The builder is applied on the main thread under this tag, then the layers are
            // redrawn.
            builder.applyOnMainThread(requireContext(), "MapBoxFragment.addLayer");
            renderLayers();
        }

        @Override
        public GeoJsonContent getGeoJsonContent() {
            return new GeoJsonContent(Collections.emptyList(), Collections.emptyMap());
        }

        /**
         * Takes the removed snippets off the map and puts the updated ones (back) with their
         * marker.
         */
        @Override
        public void setGeoJsonContent(GeoJsonContent content) {
            // Removed snippets are excluded; updated ones are excluded and added again with their
            // feature, or with features from FeatureFactory when it is null.
            if (getContext() == null) {
                return;
            }
            SnippetLayerManager.Builder builder = snippetLayerManager.newBuilder();
            for (OoiSnippet removed : content.getRemoved()) {
                builder.excludeSnippetId(removed.getId());
            }
            for (Map.Entry<OoiSnippet, MapFeature> entry : content.getUpdated().entrySet()) {
                MapFeature feature = entry.getValue();
                builder.excludeSnippetId(entry.getKey().getId()).addSnippet(entry.getKey(), feature != null
                        ? Collections.singletonList(feature)
                        : FeatureFactory.create(requireContext(), null, entry.getKey()));
            }
            addLayer(builder);
        }

        @Override
        public void setOverlayEnabled(BaseMapOverlay.Name overlay, boolean enabled) {
            // Needs both the user maps and a context; the saved overlay state then re-derives the
            // style.
            if (userMaps != null && getContext() != null) {
                MapLayerSettings.from(requireContext()).trySetOverlayEnabledState(userMaps, overlay, enabled);
                onUserMapsChanged(userMaps);
            }
        }
    }
}
